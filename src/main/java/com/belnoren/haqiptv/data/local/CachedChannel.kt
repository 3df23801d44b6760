/*
 * Caches live channels as a Room row and converts them to and from the network item. The
 * conversions are not exact inverses. fromLiveStreamItem stores num but never sets categoryName.
 * toLiveStreamItem passes back neither num nor categoryName, so both are lost on a round trip.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.belnoren.haqiptv.data.remote.LiveStreamItem

@Entity(tableName = "cached_channels")
data class CachedChannel(
    @PrimaryKey val streamId: Int,
    val name: String?,
    val streamIcon: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val url: String? = null,
    val tvArchive: Int? = 0,
    val num: Int? = null,
    val categoryName: String? = null
) {
    fun toLiveStreamItem(): LiveStreamItem {
        // Named arguments keep the cached url mapped to streamUrl; any parameter of the item not
        // given here takes its default value.
        return LiveStreamItem(
            streamId = this.streamId,
            name = this.name,
            categoryId = this.categoryId,
            epgChannelId = this.epgChannelId,
            streamIcon = this.streamIcon,
            streamUrl = this.url,
            tvArchive = this.tvArchive
        )
    }

    companion object {
        fun fromLiveStreamItem(item: LiveStreamItem): CachedChannel {
            return CachedChannel(
                streamId = item.safeStreamId,
                name = item.name,
                streamIcon = item.streamIcon,
                categoryId = item.categoryId,
                epgChannelId = item.epgChannelId,
                url = item.streamUrl,
                tvArchive = item.tvArchive,
                num = item.num
            )
        }
    }
}
