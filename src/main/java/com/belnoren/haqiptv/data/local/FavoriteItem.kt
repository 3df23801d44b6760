/*
 * Room row for the favorites table, keyed by streamId alone, so one id holds at most one favorite
 * whatever its contentType.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteItem(
    @PrimaryKey val streamId: String,
    val name: String?,
    val streamIcon: String?,
    val contentType: String,
    val categoryId: String?
)
