package com.belnoren.haqiptv.data.local

/**
 * A category row of the parental control list; type is "live", "movie" or "series".
 */
data class CategoryItem(
    val name: String,
    val type: String
)
