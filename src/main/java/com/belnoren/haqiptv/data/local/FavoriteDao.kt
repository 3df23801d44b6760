/*
 * Room access for favorites: add and remove run once as suspend calls, while getFavoritesByType
 * returns a Flow that Room re-emits whenever the favorites table changes.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(item: FavoriteItem)

    /**
     * Room matches the row by its primary key, streamId; other fields are ignored.
     */
    @Delete
    suspend fun removeFavorite(item: FavoriteItem)

    @Query("SELECT * FROM favorites WHERE contentType = :type")
    fun getFavoritesByType(type: String): Flow<List<FavoriteItem>>

    /**
     * True only when the id exists with this exact contentType.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :id AND contentType = :type)")
    suspend fun isFavorite(id: String, type: String): Boolean
}
