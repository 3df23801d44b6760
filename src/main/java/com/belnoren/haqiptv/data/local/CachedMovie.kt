/*
 * Caches movies as a Room row keyed by stream id and converts them to and from the network
 * MovieItem. Name, icon, category, container extension and URL are copied both ways. The stored
 * url field maps to streamUrl. A second save of the same id replaces the earlier row.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.belnoren.haqiptv.data.remote.MovieItem

@Entity(tableName = "cached_movies")
data class CachedMovie(
    @PrimaryKey val streamId: Int,
    val name: String?,
    val streamIcon: String?,
    val categoryId: String?,
    val containerExtension: String?,
    val url: String? = null
) {
    fun toMovieItem(): MovieItem {
        // Any field of MovieItem not given here takes its default value.
        return MovieItem(
            streamId = this.streamId,
            name = this.name,
            categoryId = this.categoryId,
            containerExtension = this.containerExtension,
            streamIcon = this.streamIcon,
            streamUrl = this.url
        )
    }

    companion object {
        fun fromMovieItem(item: MovieItem): CachedMovie {
            return CachedMovie(
                streamId = item.safeStreamId,
                name = item.name,
                streamIcon = item.streamIcon,
                categoryId = item.categoryId,
                containerExtension = item.containerExtension,
                url = item.streamUrl
            )
        }
    }
}
