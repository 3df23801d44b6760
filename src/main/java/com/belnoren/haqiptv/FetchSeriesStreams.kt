/*
 * Requests the series list for the given username and password, and returns an empty list when the
 * response carries no body.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.SeriesItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

suspend fun fetchSeriesStreams(
    service: XtreamApiService,
    username: String,
    password: String
): List<SeriesItem> {
    val response = service.getSeries(username, password)
    return response.body() ?: emptyList()
}
