/*
 * Stores a category row and converts it to and from the network model, adding a type field to say
 * which listing it belongs to.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.belnoren.haqiptv.data.remote.XtreamCategory

@Entity(tableName = "cached_categories")
data class CachedCategory(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val type: String
) {
    /**
     * Drops the type, so the network model cannot carry it back.
     */
    fun toXtreamCategory(): XtreamCategory {
        return XtreamCategory(categoryId, categoryName)
    }

    companion object {
        /**
         * The caller must supply the type, because the network category has none.
         */
        fun fromXtreamCategory(cat: XtreamCategory, type: String): CachedCategory {
            return CachedCategory(cat.categoryId, cat.categoryName, type)
        }
    }
}
