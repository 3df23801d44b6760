package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Any? accepts both a JSON number (a Double under Gson) and a string.
 */
data class Episode(
    @SerializedName("id") val id: Any?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val extension: String?,
    @SerializedName("season") val season: Any?
)
