/*
 * Fetches the series list with the given credentials, suspending until the service call returns.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.SeriesItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

internal suspend fun loadSeriesStreams(
    service: XtreamApiService,
    username: String,
    password: String
): List<SeriesItem> {
    // A null body yields an empty list instead of null.
    return service.getSeries(username, password).body() ?: emptyList()
}
