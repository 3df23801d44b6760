/*
 * Fetches movie items with the given credentials, suspending until the service call returns.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.MovieItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

internal suspend fun loadVodStreams(
    service: XtreamApiService,
    username: String,
    password: String
): List<MovieItem> {
    // A null body yields an empty list instead of null.
    return service.getVodStreams(username, password).body() ?: emptyList()
}
