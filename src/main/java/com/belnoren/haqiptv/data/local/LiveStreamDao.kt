package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * ============ DAO INTERFACES ============
 * Data Access Objects for Room database operations
 */

/**
 * DAO for all Live Channel operations
 */
@Dao
interface LiveStreamDao {
    // --- Live Stream Operations ---

    // Get all cached live channels
    @Query("SELECT * FROM cached_channels ORDER BY categoryName ASC, num ASC")
    suspend fun getAllChannels(): List<CachedChannel>

    @Query("SELECT * FROM cached_channels WHERE categoryId = :catId ORDER BY num ASC")
    suspend fun getChannelsByCategory(catId: String): List<CachedChannel>

    @Query("DELETE FROM cached_channels")
    suspend fun clearCache()

    /**
     * REPLACE means a repeated key in the list keeps only the last copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<CachedChannel>)

    /**
     * Runs in one transaction, so readers never see the emptied table, and if the insert fails the
     * delete is rolled back too.
     */
    @Transaction
    suspend fun refreshCache(channels: List<CachedChannel>) {
        clearCache()
        insertChannels(channels)
    }
}
