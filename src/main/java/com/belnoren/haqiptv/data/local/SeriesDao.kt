/*
 * Caches series rows in Room, read back sorted by name either all or for one category, while
 * refreshCache empties the table and inserts the new list within one transaction.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SeriesDao {
    @Query("SELECT * FROM cached_series ORDER BY name ASC")
    suspend fun getAllSeries(): List<CachedSeries>

    @Query("SELECT * FROM cached_series WHERE categoryId = :catId ORDER BY name ASC")
    suspend fun getSeriesByCategory(catId: String): List<CachedSeries>

    @Query("DELETE FROM cached_series")
    suspend fun clearCache()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(series: List<CachedSeries>)

    @Transaction
    suspend fun refreshCache(series: List<CachedSeries>) {
        // Inside the transaction, a failed insert also rolls back the clear.
        clearCache()
        insertSeries(series)
    }
}
