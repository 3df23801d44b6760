/*
 * Fetches series categories with the given credentials, suspending until the service call returns.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.data.remote.XtreamCategory

internal suspend fun loadSeriesCategories(
    service: XtreamApiService,
    username: String,
    password: String
): List<XtreamCategory> {
    // A null body yields an empty list instead of null.
    return service.getSeriesCategories(username, password).body() ?: emptyList()
}
