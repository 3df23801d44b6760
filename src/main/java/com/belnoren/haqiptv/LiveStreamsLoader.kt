/*
 * Fetches live streams for the given credentials from the Xtream service. A null response body
 * becomes an empty list.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.remote.XtreamApiService

class LiveStreamsLoader(
    private val service: XtreamApiService,
    private val username: String,
    private val password: String
) {
    suspend fun load(): List<LiveStreamItem> {
        return service.getLiveStreams(username, password).body() ?: emptyList()
    }
}
