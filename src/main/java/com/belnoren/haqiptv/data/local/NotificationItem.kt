/*
 * Room row for one notification: id 0 lets Room generate the key, and readTimestamp stays null
 * until the row is marked read.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class NotificationItem(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String?,
    val message: String?,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val readTimestamp: Long? = null
)
