package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * streamUrl is set only for playlist (M3U) series.
 */
data class SeriesItem(
    @SerializedName("name") val name: String? = null,
    @SerializedName("series_id") val seriesId: Int? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    val streamUrl: String? = null
) {
    // -1 when the id is missing
    val safeSeriesId: Int
        get() = seriesId ?: -1
}
