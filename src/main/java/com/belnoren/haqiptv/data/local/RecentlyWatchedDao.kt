/*
 * Keeps a recently watched list: insertOrUpdate overwrites any row with the same streamId, and
 * getRecentlyWatched emits the 20 newest rows of one stream type on each change.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentlyWatchedDao {
    @Query("SELECT * FROM recently_watched WHERE streamType = :type ORDER BY timestamp DESC LIMIT 20")
    fun getRecentlyWatched(type: String): Flow<List<RecentlyWatched>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(item: RecentlyWatched)

    @Query("DELETE FROM recently_watched WHERE streamId = :streamId")
    suspend fun deleteById(streamId: String)
}
