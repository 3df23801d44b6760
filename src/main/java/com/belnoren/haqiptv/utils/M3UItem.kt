/*
 * One playlist entry: display name, stream URL, and optional logo and group.
 */
package com.belnoren.haqiptv.utils

data class M3UItem(
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val groupTitle: String? = null
)
