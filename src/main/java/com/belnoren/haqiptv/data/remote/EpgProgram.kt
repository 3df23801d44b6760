/*
 * Gson model of one EPG listing entry, with helpers that normalise loosely typed server fields.
 * decodedTitle returns the title decoded from base64 when isBase64 accepts it, and returns the raw
 * title otherwise. The two safe timestamp getters turn a number or a numeric string into a Long,
 * and fall back to 0.
 */
package com.belnoren.haqiptv.data.remote

import android.util.Base64
import com.google.gson.annotations.SerializedName

data class EpgProgram(
    @SerializedName("id") val id: String? = null,
    @SerializedName("epg_id") val epgId: String? = null,
    @SerializedName("title", alternate = ["name", "program_title"]) val title: String? = null,
    @SerializedName("lang") val lang: String? = null,
    @SerializedName("start") val start: String? = null,
    @SerializedName("end") val end: String? = null,
    @SerializedName("description", alternate = ["desc", "program_desc"]) val description: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: Any? = null,
    @SerializedName("end_timestamp") val endTimestamp: Any? = null,
    @SerializedName("now_playing") val nowPlaying: Int? = null
) {
    /**
     * Decodes the base64 encoded title if present.
     */
    val decodedTitle: String get() {
        // A missing title becomes an empty string, so callers always get a non-null String.
        if (title == null) return ""
        
        return try {
            // Check if it's potentially base64 (no spaces and decodable)
            if (isBase64(title)) {
                val decodedBytes = Base64.decode(title, Base64.DEFAULT)
                String(decodedBytes, Charsets.UTF_8)
            } else {
                title
            }
        } catch (e: Exception) {
            title // Return original if decoding fails
        }
    }

    private fun isBase64(str: String): Boolean {
        return try {
            // Base64 doesn't contain spaces
            if (str.contains(" ")) return false
            
            // The decoded bytes are thrown away. Only whether decode throws decides the result.
            Base64.decode(str, Base64.DEFAULT)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Helper to get timestamps safely as Long
     */
    val safeStartTimestamp: Long get() = when (startTimestamp) {
        is Double -> startTimestamp.toLong()
        is Number -> startTimestamp.toLong()
        is String -> startTimestamp.toLongOrNull() ?: 0L
        else -> 0L
    }

    /**
     * Follows the same rules as safeStartTimestamp. A Double is truncated, so 1.7E9 gives
     * 1700000000, and "1700000000" parses the same way. "abc" or null gives 0.
     */
    val safeEndTimestamp: Long get() = when (endTimestamp) {
        is Double -> endTimestamp.toLong()
        is Number -> endTimestamp.toLong()
        is String -> endTimestamp.toLongOrNull() ?: 0L
        else -> 0L
    }
}
