/*
 * Gson model of one Xtream category, pairing its id with its display name.
 */
package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
