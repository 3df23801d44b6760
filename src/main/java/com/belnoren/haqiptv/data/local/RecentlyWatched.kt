/*
 * Room row for one watched stream, keyed by streamId so each stream has at most one row, and
 * timestamp orders recency.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recently_watched")
data class RecentlyWatched(
    @PrimaryKey val streamId: String,
    val title: String,
    val logoUrl: String,
    val lastPlayedPosition: Long,
    val streamType: String,
    val categoryId: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
