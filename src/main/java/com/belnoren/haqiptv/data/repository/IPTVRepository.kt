/*
 * Wraps the Xtream-style IPTV HTTP API in coroutine-friendly calls that run on the IO dispatcher.
 * Each public method builds a service for a base URL through getService, then calls one endpoint
 * with the user's credentials. Null user fields are replaced with empty strings before any
 * request. The category and stream-list methods throw on a non-success status, while
 * authentication, EPG, detail and addUser calls catch every exception and return null or an empty
 * list, so callers must handle both styles.
 */
package com.belnoren.haqiptv.data.repository

import android.util.Log
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.EpgProgram
import com.belnoren.haqiptv.data.remote.GenericResponse
import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.remote.MovieItem
import com.belnoren.haqiptv.data.remote.RetrofitClient
import com.belnoren.haqiptv.data.remote.SeriesInfoResponse
import com.belnoren.haqiptv.data.remote.SeriesItem
import com.belnoren.haqiptv.data.remote.VodInfoResponse
import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.data.remote.XtreamAuthResponse
import com.belnoren.haqiptv.data.remote.XtreamCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IPTVRepository {

    /**
     * Tag shared by every Log call below, so all failures from this repository can be filtered
     * together.
     */
    private val TAG = "IPTV_REPO"

    fun getService(baseUrl: String): XtreamApiService {
        val finalUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return RetrofitClient.getClient(finalUrl).create(XtreamApiService::class.java)
    }

    /**
     * Returns null for an HTTP error, for a thrown exception and for a successful response with no
     * body, so a null result alone does not say which of these happened.
     */
    suspend fun authenticate(user: IPTVUser): XtreamAuthResponse? = withContext(Dispatchers.IO) {
        try {
            // A null serverUrl becomes "", which getService turns into "/"; whatever that makes
            // Retrofit throw is caught below and yields null.
            val service = getService(user.serverUrl ?: "")
            val response = service.authenticate(user.username ?: "", user.password ?: "")
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "Auth Failure: ${e.message}")
            null
        }
    }

    // Premium accounts always authenticate against a fixed server, not the user's own URL
    suspend fun authenticatePremium(user: IPTVUser): XtreamAuthResponse? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = "https://auth-server.example/player-control/"
            val service = getService(baseUrl)
            val response = service.authenticatePremium(user.username ?: "", user.password ?: "")
            
            // Unlike authenticate, this path logs the raw body on success and the status code plus
            // error body on failure before returning.
            if (response.isSuccessful) {
                val body = response.body()
                Log.d(TAG, "Premium Auth Raw Response: $body")
                if (body == null) {
                    Log.e(TAG, "Premium Auth: Response body is null")
                }
                // The body is returned even when null; the log line above is the only trace of
                // that case.
                body
            } else {
                // errorBody() may be null, hence the safe call; string() consumes the error
                // stream, so it is read once into a local.
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Premium Auth Server Error: ${response.code()}, Error Body: $errorBody")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Premium Auth Exception: ${e.message}")
            null
        }
    }

    /**
     * No try/catch here: a non-success status throws with the code in the message, and network or
     * parsing exceptions also reach the caller. A successful empty body becomes an empty list.
     */
    suspend fun getLiveCategories(user: IPTVUser): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getLiveCategories(user.username ?: "", user.password ?: "")
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    /**
     * categoryId is handed to the service unchanged, including the default null.
     */
    suspend fun getLiveStreams(user: IPTVUser, categoryId: String? = null): List<LiveStreamItem> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getLiveStreams(user.username ?: "", user.password ?: "", categoryId)
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    /**
     * Never throws: HTTP errors and exceptions both give an empty list, the same result as a
     * program guide with no listings. Only the listings field of the body is returned.
     */
    suspend fun getShortEPG(user: IPTVUser, streamId: String): List<EpgProgram> = withContext(Dispatchers.IO) {
        try {
            val service = getService(user.serverUrl ?: "")
            val response = service.getShortEPG(user.username ?: "", user.password ?: "", streamId)
            if (response.isSuccessful) {
                response.body()?.listings ?: emptyList()
            } else {
                Log.e(TAG, "EPG API Error: ${response.code()} for stream $streamId")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Get Short EPG Failure: ${e.message}")
            emptyList()
        }
    }

    /**
     * Same contract as getLiveCategories: an empty list on a null body, an exception on any
     * failure.
     */
    suspend fun getVodCategories(user: IPTVUser): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getVodCategories(user.username ?: "", user.password ?: "")
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    /**
     * Same contract as getLiveStreams, for movie items.
     */
    suspend fun getVodStreams(user: IPTVUser, categoryId: String? = null): List<MovieItem> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getVodStreams(user.username ?: "", user.password ?: "", categoryId)
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    /**
     * Like getSeriesInfo, failures of any kind give null instead of throwing.
     */
    suspend fun getVodInfo(user: IPTVUser, streamId: String): VodInfoResponse? = withContext(Dispatchers.IO) {
        try {
            val service = getService(user.serverUrl ?: "")
            val response = service.getVodInfo(user.username ?: "", user.password ?: "", streamId)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "Get VOD Info Failure: ${e.message}")
            null
        }
    }

    /**
     * Throws on a non-success status, as do the other category loaders.
     */
    suspend fun getSeriesCategories(user: IPTVUser): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getSeriesCategories(user.username ?: "", user.password ?: "")
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    /**
     * categoryId is forwarded as is; a null body gives an empty list.
     */
    suspend fun getSeries(user: IPTVUser, categoryId: String? = null): List<SeriesItem> = withContext(Dispatchers.IO) {
        val service = getService(user.serverUrl ?: "")
        val response = service.getSeries(user.username ?: "", user.password ?: "", categoryId)
        if (response.isSuccessful) response.body() ?: emptyList() else throw Exception("API Error: ${response.code()}")
    }

    suspend fun getSeriesInfo(user: IPTVUser, seriesId: String): SeriesInfoResponse? = withContext(Dispatchers.IO) {
        try {
            val service = getService(user.serverUrl ?: "")
            val response = service.getSeriesInfo(user.username ?: "", user.password ?: "", seriesId)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "Get Series Info Failure: ${e.message}")
            null
        }
    }

    /**
     * Takes its server URL directly instead of from an IPTVUser, and returns null on HTTP failure,
     * a null body or any exception.
     */
    suspend fun addUser(serverUrl: String, username: String, email: String, key: String, expiry: String): GenericResponse? = withContext(Dispatchers.IO) {
        try {
            val service = getService(serverUrl)
            // Named arguments bind each value to its parameter by name, so this call does not
            // depend on the parameter order declared in XtreamApiService.
            val response = service.addUser(email = email, expiry = expiry, username = username, password = "", secretKey = key)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "Add User Failure: ${e.message}")
            null
        }
    }
}
