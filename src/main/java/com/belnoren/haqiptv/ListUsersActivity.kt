package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.CachedCategory
import com.belnoren.haqiptv.data.local.CachedChannel
import com.belnoren.haqiptv.data.local.CachedMovie
import com.belnoren.haqiptv.data.local.CachedSeries
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.RetrofitClient
import com.belnoren.haqiptv.data.remote.XtreamApiService
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ListUsersActivity {
    
    /**
     * Xtream سرور سے صارف کی تصدیق، کیٹیگریز اور سٹریمز کو مقامی کیشے میں سنک کرتا ہے۔
     * کامیابی پر true اور کسی بھی خرابی پر false واپس کرتا ہے۔
     */
    private suspend fun syncXtreamData(user: IPTVUser): Boolean {
        return coroutineScope {
            try {
                // A null server URL or credential becomes an empty string, so the calls are still
                // attempted and fail inside the try.
                val api = RetrofitClient.getClient(user.serverUrl ?: "").create(XtreamApiService::class.java)
                val username = user.username ?: ""
                val password = user.password ?: ""

                val authResponse = api.authenticate(username, password)
                // A failed or empty auth response does not stop the sync; only the saved user and
                // expiry update is skipped.
                if (authResponse.isSuccessful) {
                    val body = authResponse.body()
                    if (body?.userData != null) {
                        // سرور سے نکالی جانے والی اکسپائری ڈیٹ (exp_date یا expiry_date) کو یقینی بنایا گیا ہے
                        val actualExpiry = body.userData.expiryDate ?: body.userData.exp_date
                        // The database and the session get the same copy, so both hold the same
                        // expiry.
                        db.iptvUserDao().insertUser(user.copy(expiryDate = actualExpiry))
                        sessionManager.saveUser(user.copy(expiryDate = actualExpiry))
                    }
                }

                // تمام کیٹیگریز اور سٹریمز متوازی طور پر حاصل کرنا
                val deferredLiveCats = async { api.getLiveCategories(username, password).body() ?: emptyList() }
                val deferredVodCats = async { api.getVodCategories(username, password).body() ?: emptyList() }
                val deferredSeriesCats = async { api.getSeriesCategories(username, password).body() ?: emptyList() }
                
                // All six requests start before any await. A null body counts as an empty list, so
                // that section's cache is refreshed to empty.
                val deferredLive = async { api.getLiveStreams(username, password).body() ?: emptyList() }
                val deferredVod = async { api.getVodStreams(username, password).body() ?: emptyList() }
                val deferredSeries = async { api.getSeriesStreams(username, password).body() ?: emptyList() }

                val liveCats = deferredLiveCats.await()
                val vodCats = deferredVodCats.await()
                val seriesCats = deferredSeriesCats.await()
                val liveStreams = deferredLive.await()
                val vodStreams = deferredVod.await()
                val seriesStreams = deferredSeries.await()

                // ڈیٹا کشید کر کے کیشے کے اندر سیفی فیڈ کرنا
                val allCats = mutableListOf<CachedCategory>()
                // Each category carries its section tag, since all three sections are stored in
                // one refresh.
                allCats.addAll(liveCats.map { CachedCategory(it.categoryId, it.categoryName, "LIVE") })
                allCats.addAll(vodCats.map { CachedCategory(it.categoryId, it.categoryName, "VOD") })
                allCats.addAll(seriesCats.map { CachedCategory(it.categoryId, it.categoryName, "SERIES") })
                
                val allLive = liveStreams.map { CachedChannel.fromLiveStreamItem(it) }
                val allVod = vodStreams.map { CachedMovie.fromMovieItem(it) }
                val allSeries = seriesStreams.map { CachedSeries.fromSeriesItem(it) }

                // ڈیٹا بیس کیشز کا سیف رفریش
                db.categoryDao().refreshAllCategories(allCats)
                db.liveStreamDao().refreshCache(allLive)
                db.movieDao().refreshCache(allVod)
                db.seriesDao().refreshCache(allSeries)
                
                true
            } catch (e: Exception) { 
                e.printStackTrace()
                false 
            }
        }
    }
}
