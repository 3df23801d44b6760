/*
 * Gson wrapper for an EPG reply: the listings plus metadata kept as raw JSON.
 */
package com.belnoren.haqiptv.data.remote

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class EpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgProgram>? = null,
    @SerializedName("metadata") val metadata: JsonElement? = null
)
