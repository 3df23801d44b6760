/*
 * Fetches live categories for the given credentials from the Xtream service. A null response body
 * becomes an empty list.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.data.remote.XtreamCategory

class LiveCategoriesLoader(
    private val service: XtreamApiService,
    private val username: String,
    private val password: String
) {
    suspend fun load(): List<XtreamCategory> {
        return service.getLiveCategories(username, password).body() ?: emptyList()
    }
}
