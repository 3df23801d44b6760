/*
 * Room access for cached categories, grouped by a type string. The refresh methods delete and then
 * insert inside one transaction, so readers never see a half-replaced set, and a failed insert
 * rolls back the delete.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CategoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(categories: List<CachedCategory>)

    /**
     * Results are sorted by name in SQLite's ascending order.
     */
    @Query("SELECT * FROM cached_categories WHERE type = :type ORDER BY categoryName ASC")
    suspend fun getCategoriesByType(type: String): List<CachedCategory>

    @Query("DELETE FROM cached_categories WHERE type = :type")
    suspend fun deleteByType(type: String)

    @Query("DELETE FROM cached_categories")
    suspend fun clearAll()

    /**
     * Only rows of the given type are removed first, so other types stay untouched; an empty list
     * leaves this type with no rows.
     */
    @Transaction
    suspend fun refreshCategories(categories: List<CachedCategory>, type: String) {
        deleteByType(type)
        insertAll(categories)
    }

    /**
     * Wipes every type before inserting, so any type absent from the list ends up empty.
     */
    @Transaction
    suspend fun refreshAllCategories(categories: List<CachedCategory>) {
        clearAll()
        insertAll(categories)
    }
}
