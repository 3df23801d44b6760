package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Any? accepts both a JSON number (a Double under Gson) and a string; season is read as a whole
 * number, quoted or not, so it shows as "2", not "2.0".
 */
data class Episode(
    @SerializedName("id") val id: Any?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val extension: String?,
    @SerializedName("season") val season: Int?
)
