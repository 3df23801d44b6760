package com.belnoren.haqiptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A default id of 0 lets Room assign a generated id on insert.
 */
@Entity(tableName = "iptv_users")
data class IPTVUser(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val profileName: String,
    val loginType: String,
    val username: String? = null,
    val password: String? = null,
    val serverUrl: String? = null,
    val m3uFilePath: String? = null,
    val expiryDate: String? = null
)
