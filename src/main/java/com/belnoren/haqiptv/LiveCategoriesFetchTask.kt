/*
 * Callable wrapper that asks the service for live categories using the stored username and
 * password.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.data.remote.XtreamCategory

class LiveCategoriesFetchTask(private val service: XtreamApiService, private val username: String, private val password: String) {
    suspend operator fun invoke(): List<XtreamCategory> {
        // A null response body becomes an empty list, so callers never get null.
        return service.getLiveCategories(username, password).body() ?: emptyList()
    }
}
