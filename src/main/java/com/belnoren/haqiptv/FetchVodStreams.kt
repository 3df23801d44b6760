/*
 * Loads the VOD streams as MovieItem entries for the given credentials; a missing response body
 * gives an empty list, never null.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.MovieItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

suspend fun fetchVodStreams(
    service: XtreamApiService,
    username: String,
    password: String
): List<MovieItem> {
    val response = service.getVodStreams(username, password)
    return response.body() ?: emptyList()
}
