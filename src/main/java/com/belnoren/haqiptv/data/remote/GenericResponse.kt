/*
 * Gson model of a status-and-message reply with both fields non-null.
 */
package com.belnoren.haqiptv.data.remote

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String
)
