/*
 * Builds a Retrofit instance with Gson conversion for a given server. A new instance is made on
 * every call, and nothing is kept between calls.
 */
package com.belnoren.haqiptv.data.remote

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit needs a base URL that ends in "/", so one is added when it is missing.
     */
    fun getClient(baseUrl: String): Retrofit {
        // For example, a base of "abc" becomes "abc/", and one already ending in "/" is kept as it
        // is.
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
