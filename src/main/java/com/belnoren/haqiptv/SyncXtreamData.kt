package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.CachedCategory
import com.belnoren.haqiptv.data.local.CachedChannel
import com.belnoren.haqiptv.data.local.CachedMovie
import com.belnoren.haqiptv.data.local.CachedSeries
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.RetrofitClient
import com.belnoren.haqiptv.data.remote.XtreamApiService
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Returns false on any exception instead of throwing, so callers only learn whether the sync
 * succeeded.
 */
internal suspend fun MainActivity.syncXtreamData(user: IPTVUser): Boolean = supervisorScope {
    try {
        val client = RetrofitClient.getClient(user.serverUrl ?: "")
        val apiService = client.create(XtreamApiService::class.java)
        val username = user.username ?: ""
        val password = user.password ?: ""

        // Pre-fetch user info to update expiry date
        val authRes = apiService.authenticate(username, password)
        // A failed authentication does not stop the sync; only the stored expiry is left
        // unchanged.
        if (authRes.isSuccessful) {
            authRes.body()?.let { it.user_info ?: it.userData }?.let { userData ->
                val expiry = userData.expiryDate ?: userData.exp_date
                val updatedUser = user.copy(expiryDate = expiry)
                db.iptvUserDao().insertUser(updatedUser)

                // Update session manager with latest info
                sessionManager.saveUser(updatedUser)
            }
        }

        // Parallel fetch
        val liveCatsDef = async { apiService.getLiveCategories(username, password).body()!! }
        val vodCatsDef = async { apiService.getVodCategories(username, password).body()!! }
        val seriesCatsDef = async { apiService.getSeriesCategories(username, password).body()!! }
        val liveStreamsDef = async { apiService.getLiveStreams(username, password).body()!! }
        val vodStreamsDef = async { apiService.getVodStreams(username, password).body()!! }
        val seriesStreamsDef = async { apiService.getSeriesList(username, password).body()!! }

        // Any failed fetch throws at its await and skips every cache write below, so the previous
        // caches stay as they were. The supervisor scope keeps that failure in the catch below
        // instead of rethrowing it to the caller.
        val liveCats = liveCatsDef.await()
        val vodCats = vodCatsDef.await()
        val seriesCats = seriesCatsDef.await()
        val liveStreams = liveStreamsDef.await()
        val vodStreams = vodStreamsDef.await()
        val seriesList = seriesStreamsDef.await()

        // Map and update ALL categories (Live, VOD, Series)
        val cachedCats = mutableListOf<CachedCategory>()
        cachedCats.addAll(liveCats.map { CachedCategory(it.categoryId, it.categoryName, "LIVE") })
        cachedCats.addAll(vodCats.map { CachedCategory(it.categoryId, it.categoryName, "VOD") })
        cachedCats.addAll(seriesCats.map { CachedCategory(it.categoryId, it.categoryName, "SERIES") })

        // Map streams
        val channels = liveStreams.map { CachedChannel.fromLiveStreamItem(it) }
        val movies = vodStreams.map { CachedMovie.fromMovieItem(it) }
        val series = seriesList.map { CachedSeries.fromSeriesItem(it) }

        // Refresh the local caches
        db.categoryDao().refreshAllCategories(cachedCats)
        db.liveStreamDao().refreshCache(channels)
        db.movieDao().refreshCache(movies)
        db.seriesDao().refreshCache(series)

        true
    } catch (e: Exception) {
        false
    }
}
