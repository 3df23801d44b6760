package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Account fields as the Xtream server sends them (numbers as strings, times in Unix seconds).
 * The licence server may name some differently (expiry_date, active_conn, max_conn,
 * activation_date, user_email, email), so both spellings are kept and callers take the first
 * non-null one.
 */
data class UserInfo(
    @SerializedName("username") val username: String? = null,
    @SerializedName("auth") val auth: Int? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("exp_date") val exp_date: String? = null,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("is_trial") val is_trial: String? = null,
    @SerializedName("active_cons") val active_connections: String? = null,
    @SerializedName("active_conn") val active_conn: String? = null,
    @SerializedName("max_connections") val max_connections: String? = null,
    @SerializedName("max_conn") val max_conn: String? = null,
    @SerializedName("created_at") val created_at: String? = null,
    @SerializedName("activation_date") val activationDate: String? = null,
    @SerializedName("user_email") val user_email: String? = null,
    @SerializedName("email") val email: String? = null
)
