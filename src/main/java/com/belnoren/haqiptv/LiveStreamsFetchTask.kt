/*
 * Callable wrapper that asks the service for live streams using the stored username and password.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

class LiveStreamsFetchTask(private val service: XtreamApiService, private val username: String, private val password: String) {
    suspend operator fun invoke(): List<LiveStreamItem> {
        // A null response body becomes an empty list, so callers never get null.
        return service.getLiveStreams(username, password).body() ?: emptyList()
    }
}
