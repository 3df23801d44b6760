/*
 * Gson model of an Xtream login reply, mapping user details from any of user_info, user_data or
 * data to nullable UserInfo fields.
 */
package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

data class XtreamAuthResponse(
    @SerializedName("user_info") val user_info: UserInfo?,
    @SerializedName("server_info") val server_info: ServerInfo? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("user_data") val userData: UserInfo? = null,
    @SerializedName("data") val data: UserInfo? = null
)
