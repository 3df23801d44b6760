package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * streamId is Any? for the same reason as in LiveStreamItem; streamUrl is set only for playlist
 * (M3U) movies.
 */
data class MovieItem(
    @SerializedName("name") val name: String? = null,
    @SerializedName("stream_id") val streamId: Any? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    val streamUrl: String? = null
) {
    /**
     * The id as an Int; -1 when it is missing or not a whole number.
     */
    val safeStreamId: Int
        get() = when (streamId) {
            is Number -> streamId.toInt()
            is String -> streamId.toIntOrNull() ?: -1
            else -> -1
        }
}
