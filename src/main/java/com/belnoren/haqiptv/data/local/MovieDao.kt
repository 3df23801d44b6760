/*
 * Caches movie rows in Room: reads return them sorted by name, either all of them or one
 * category's, and refreshCache swaps the whole table for a new list inside one transaction.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MovieDao {
    @Query("SELECT * FROM cached_movies ORDER BY name ASC")
    suspend fun getAllMovies(): List<CachedMovie>

    @Query("SELECT * FROM cached_movies WHERE categoryId = :catId ORDER BY name ASC")
    suspend fun getMoviesByCategory(catId: String): List<CachedMovie>

    @Query("DELETE FROM cached_movies")
    suspend fun clearCache()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<CachedMovie>)

    @Transaction
    suspend fun refreshCache(movies: List<CachedMovie>) {
        // Clearing first drops movies that are absent from the new list.
        clearCache()
        insertMovies(movies)
    }
}
