/*
 * Mutable holder for a channel's name, category, logo, url and userId.
 */
package com.belnoren.haqiptv.data.local

data class ChannelModel(
    var userId: Int = 0,
    var name: String? = null,
    var category: String? = null,
    var logo: String? = null,
    var url: String? = null
)
