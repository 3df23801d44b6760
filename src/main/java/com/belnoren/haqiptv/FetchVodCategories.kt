/*
 * Fetches the VOD categories for the given credentials; a response without a body gives an empty
 * list instead of null.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.data.remote.XtreamCategory

suspend fun fetchVodCategories(
    service: XtreamApiService,
    username: String,
    password: String
): List<XtreamCategory> {
    val response = service.getVodCategories(username, password)
    return response.body() ?: emptyList()
}
