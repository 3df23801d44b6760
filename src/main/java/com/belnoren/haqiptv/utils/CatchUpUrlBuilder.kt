/*
 * Builds an Xtream catch-up stream URL from the user's server and credentials, a stream id, a
 * start time in epoch seconds and a duration in minutes.
 */
package com.belnoren.haqiptv.utils

import com.belnoren.haqiptv.data.local.IPTVUser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CatchUpUrlBuilder {

    fun buildXtreamUrl(
        user: IPTVUser,
        streamId: String,
        startTimestampSeconds: Long,
        durationMinutes: Int
    ): String {
        // 1. Clean Server URL (remove trailing slash if exists)
        val cleanServer = user.serverUrl?.removeSuffix("/")
        val username = user.username
        val password = user.password

        // 2. Format Timestamp to String (yyyy-MM-dd:HH-mm)
        val date = Date(startTimestampSeconds * 1000)
        // SimpleDateFormat uses the device locale and default time zone, so 1700000000 seconds
        // (times 1000 ms) renders in local time, for example 2023-11-14:22-13 when the zone is
        // UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.getDefault())
        val formattedTime = sdf.format(date)

        // 3. Build URL
        // Format: host/timeshift/USER/PASS/DURATION/START/STREAM_ID.ts
        return "$cleanServer/timeshift/$username/$password/$durationMinutes/$formattedTime/$streamId.ts"
    }
}
