/*
 * Room row for the cached_series table that converts to and from the network SeriesItem, so series
 * fetched remotely can be stored and read back as the same type. The stored url column carries
 * SeriesItem's streamUrl in both directions.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belnoren.haqiptv.data.remote.SeriesItem

@Entity(tableName = "cached_series")
data class CachedSeries(
    @PrimaryKey val seriesId: Int,
    val name: String?,
    val cover: String?,
    val categoryId: String?,
    val url: String? = null
) {
    fun toSeriesItem(): SeriesItem {
        return SeriesItem(
            name = this.name,
            seriesId = this.seriesId,
            cover = this.cover,
            streamUrl = this.url,
            categoryId = this.categoryId
        )
    }

    companion object {
        /**
         * The primary key comes from safeSeriesId rather than a raw field, so two items giving the
         * same value map to one row.
         */
        fun fromSeriesItem(item: SeriesItem): CachedSeries {
            return CachedSeries(
                seriesId = item.safeSeriesId,
                name = item.name,
                cover = item.cover,
                categoryId = item.categoryId,
                url = item.streamUrl
            )
        }
    }
}
