package com.belnoren.haqiptv.data.remote

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * One programme of the epg_listings list, as a Room row keyed by the programme id.
 */
@Entity(tableName = "epg_listings")
data class EpgListing(
    @PrimaryKey @SerializedName("id") val id: String
)
