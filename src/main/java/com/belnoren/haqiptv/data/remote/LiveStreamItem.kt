package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * streamId is Any? because the JSON number arrives as a Double under Gson while favorites pass
 * the id as a String; streamUrl is set only for playlist (M3U) channels.
 */
data class LiveStreamItem(
    @SerializedName("num") val num: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("stream_type") val streamType: String? = null,
    @SerializedName("stream_id") val streamId: Any? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("tv_archive") val tvArchive: Int? = 0,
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
