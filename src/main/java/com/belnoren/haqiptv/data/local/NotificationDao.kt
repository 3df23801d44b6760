/*
 * Stores app notifications in Room, and both reads are Flows that re-emit on table changes, newest
 * first by timestamp. Marking a notification read sets its readTimestamp, and cleanup removes read
 * rows past an expiry or any row older than a cutoff.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    fun getAllNotifications(): Flow<List<NotificationItem>>

    /**
     * Emits the newest notification, or null while there is none, on every table change.
     */
    @Query("SELECT * FROM notifications ORDER BY timestamp DESC LIMIT 1")
    fun getLatestNotification(): Flow<NotificationItem?>

    @Insert
    fun insert(notification: NotificationItem)

    @Delete
    suspend fun delete(notification: NotificationItem)

    @Query("DELETE FROM notifications")
    suspend fun deleteAll()

    @Query("UPDATE notifications SET isRead = 1, readTimestamp = :readTime WHERE id = :id")
    suspend fun markAsRead(id: Int, readTime: Long = System.currentTimeMillis())

    @Query("UPDATE notifications SET isRead = 1, readTimestamp = :readTime")
    suspend fun markAllAsRead(readTime: Long = System.currentTimeMillis())

    /**
     * Unread rows survive however old, and a read row whose readTimestamp is null also survives,
     * since a comparison with NULL is never true.
     */
    @Query("DELETE FROM notifications WHERE isRead = 1 AND readTimestamp < :expiryTime")
    suspend fun deleteExpiredReadNotifications(expiryTime: Long)

    @Query("DELETE FROM notifications WHERE timestamp < :expiryTime")
    fun deleteOldNotifications(expiryTime: Long)
}
