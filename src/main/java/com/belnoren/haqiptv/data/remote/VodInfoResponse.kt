/*
 * Gson models for the VOD-info reply. An optional info block carries a movie's image, director,
 * release date, duration, genre, cast, plot and rating, all as strings.
 */
package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * info is null when the key is absent; every text field may be null too.
 */
data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo? = null
)

/**
 * releaseDate accepts either the "releasedate" key or the "releaseDate" key, whichever the server
 * sends.
 */
data class VodInfo(
    @SerializedName("movie_image") val movieImage: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("releasedate", alternate = ["releaseDate"]) val releaseDate: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("rating") val rating: String? = null
)
