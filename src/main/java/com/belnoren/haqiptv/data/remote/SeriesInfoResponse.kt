package com.belnoren.haqiptv.data.remote

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * episodes stays unparsed JSON: an object keyed by season number, each holding a list of
 * episodes. Some servers send an empty array instead, so the caller checks the shape.
 */
data class SeriesInfoResponse(
    @SerializedName("episodes") val episodesElement: JsonElement? = null
)
