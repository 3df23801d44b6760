/*
 * Keeps a local Room cache of live channels, movies and series filled from an IPTV account, and
 * records in SharedPreferences when each content type was last refreshed for each user.
 * Xtream-style accounts are fetched through IPTVRepository, with one category list and one item
 * list per type. M3U accounts read a single playlist and sort its entries into all three types.
 * Callers check isCacheValid or isDataDownloaded, call a sync method when the data is stale, then
 * read through the get…FromCache methods. A type's timestamp is written only after its database
 * refresh succeeds, so a failed or empty fetch keeps the earlier time.
 */
package com.belnoren.haqiptv.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.CachedCategory
import com.belnoren.haqiptv.data.local.CachedChannel
import com.belnoren.haqiptv.data.local.CachedMovie
import com.belnoren.haqiptv.data.local.CachedSeries
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.repository.IPTVRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IPTVSyncManager(private val context: Context) {
    private val TAG = "IPTV_SYNC"
    /**
     * Holds only sync timestamps, stored under a key constant plus "_" plus the user id, for
     * example "last_movies_sync_time_7".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("haq_iptv_sync_prefs", Context.MODE_PRIVATE)
    private val db = AppDatabase.getDatabase(context)
    private val repository = IPTVRepository()

    // Keys are made user specific by appending "_<userId>"
    companion object {
        const val KEY_LAST_CHANNELS_SYNC = "last_channels_sync_time"
        const val KEY_LAST_MOVIES_SYNC = "last_movies_sync_time"
        const val KEY_LAST_SERIES_SYNC = "last_series_sync_time"
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        const val SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000L // 24 Hours
    }

    /**
     * A missing key reads as 0 and counts as stale. The check is strict: a sync at t and a check
     * at t + 86,400,000 gives exactly the interval, so the cache has already expired. If the clock
     * is set back, the difference is negative and the cache still counts as valid.
     */
    fun isCacheValid(key: String, userId: Int): Boolean {
        val userKey = "${key}_$userId"
        val lastSync = prefs.getLong(userKey, 0L)
        if (lastSync == 0L) return false
        return (System.currentTimeMillis() - lastSync) < SYNC_INTERVAL_MS
    }

    /**
     * Checks the shared tables, not the user, and loads the whole table to test for emptiness. Any
     * key other than the three constants is reported as empty.
     */
    suspend fun isDatabaseEmpty(key: String): Boolean = withContext(Dispatchers.IO) {
        when (key) {
            KEY_LAST_MOVIES_SYNC -> db.movieDao().getAllMovies().isEmpty()
            KEY_LAST_CHANNELS_SYNC -> db.liveStreamDao().getAllChannels().isEmpty()
            KEY_LAST_SERIES_SYNC -> db.seriesDao().getAllSeries().isEmpty()
            else -> true
        }
    }

    /**
     * Both a fresh timestamp and a non-empty table are required. The timestamp is checked first,
     * so a stale cache never touches the database.
     */
    suspend fun isDataDownloaded(key: String, userId: Int): Boolean = withContext(Dispatchers.IO) {
        val isTimeValid = isCacheValid(key, userId)
        if (!isTimeValid) return@withContext false
        return@withContext !isDatabaseEmpty(key)
    }

    /**
     * Returns 0 for a user or type that has never synced.
     */
    fun getLastSyncTime(key: String, userId: Int): Long = prefs.getLong("${key}_$userId", 0L)

    /**
     * M3U accounts go to syncM3u, which refreshes all three content types in one pass.
     */
    suspend fun syncChannels(user: IPTVUser) = withContext(Dispatchers.IO) {
        if (user.loginType == "M3U") {
            syncM3u(user)
            return@withContext
        }
        try {
            val catsResponse = repository.getLiveCategories(user)
            val channelsResponse = repository.getLiveStreams(user)
            // An empty stream list leaves the cache and the timestamp unchanged, and the
            // categories just fetched are discarded.
            if (channelsResponse.isEmpty()) return@withContext
            val catEntities = catsResponse.map { CachedCategory.fromXtreamCategory(it, "LIVE") }
            val channelEntities = channelsResponse.map { CachedChannel.fromLiveStreamItem(it) }
            // Categories are written before streams, and the timestamp is written last, only once
            // both refreshes have returned.
            db.categoryDao().refreshCategories(catEntities, "LIVE")
            db.liveStreamDao().refreshCache(channelEntities)
            prefs.edit().putLong("${KEY_LAST_CHANNELS_SYNC}_${user.id}", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Channel Sync Error", e)
            // Rethrown so the caller sees the failure, and the timestamp is not advanced.
            throw e
        }
    }

    suspend fun syncMovies(user: IPTVUser) = withContext(Dispatchers.IO) {
        if (user.loginType == "M3U") {
            // For M3U this goes through syncChannels and on to syncM3u, so the movies are
            // refreshed by the full playlist pass.
            syncChannels(user)
            return@withContext
        }
        try {
            val catsResponse = repository.getVodCategories(user)
            val moviesResponse = repository.getVodStreams(user)
            if (moviesResponse.isEmpty()) return@withContext
            val catEntities = catsResponse.map { CachedCategory.fromXtreamCategory(it, "VOD") }
            val movieEntities = moviesResponse.map { CachedMovie.fromMovieItem(it) }
            db.categoryDao().refreshCategories(catEntities, "VOD")
            db.movieDao().refreshCache(movieEntities)
            prefs.edit().putLong("${KEY_LAST_MOVIES_SYNC}_${user.id}", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Movie Sync Error", e)
            throw e
        }
    }

    suspend fun syncSeries(user: IPTVUser) = withContext(Dispatchers.IO) {
        if (user.loginType == "M3U") {
            // Same route as for movies: an M3U series refresh reloads the whole playlist.
            syncChannels(user)
            return@withContext
        }
        try {
            val catsResponse = repository.getSeriesCategories(user)
            val seriesResponse = repository.getSeries(user)
            if (seriesResponse.isEmpty()) return@withContext
            val catEntities = catsResponse.map { CachedCategory.fromXtreamCategory(it, "SERIES") }
            val seriesEntities = seriesResponse.map { CachedSeries.fromSeriesItem(it) }
            db.categoryDao().refreshCategories(catEntities, "SERIES")
            db.seriesDao().refreshCache(seriesEntities)
            prefs.edit().putLong("${KEY_LAST_SERIES_SYNC}_${user.id}", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Series Sync Error", e)
            throw e
        }
    }

    private suspend fun syncM3u(user: IPTVUser) = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting M3U Sync for ${user.serverUrl ?: "File"}")
            // A local file path takes precedence over serverUrl. With neither set, the method
            // returns and nothing changes.
            val inputStream = if (user.m3uFilePath != null) {
                context.contentResolver.openInputStream(Uri.parse(user.m3uFilePath))
            } else if (user.serverUrl != null) {
                // A new client is built for each sync, allowing 30 s to connect and 60 s between
                // reads.
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
                val request = okhttp3.Request.Builder().url(user.serverUrl).build()
                val response = client.newCall(request).execute()
                // An error answer (expired or refused account) fails the sync instead of being parsed.
                if (!response.isSuccessful) { response.close(); throw java.io.IOException("HTTP ${response.code}") }
                // A null body leaves inputStream null, so the block below is skipped and nothing
                // is written.
                response.body?.byteStream()
            } else {
                return@withContext
            }

            // The use block closes the stream after parsing, whether it came from the file or from
            // the HTTP body.
            inputStream?.use { stream ->
                val items = M3UParser.parse(stream)
                Log.d(TAG, "Parsed ${items.size} items from M3U")
                // An empty playlist keeps the existing cache and timestamps.
                if (items.isNotEmpty()) {
                    val channels = mutableListOf<CachedChannel>()
                    val movies = mutableListOf<CachedMovie>()
                    val series = mutableListOf<CachedSeries>()

                    // Category names collected per content type
                    val liveCats = mutableSetOf<String>()
                    val movieCats = mutableSetOf<String>()
                    val seriesCats = mutableSetOf<String>()

                    // index + 1 becomes the row id, so ids are one-based playlist positions and
                    // never repeat across the three lists.
                    items.forEachIndexed { index, item ->
                        val url = item.url.lowercase()
                        // Lowercasing makes the keyword checks case-insensitive. A missing group
                        // matches as "" but is shown as "Uncategorized".
                        val group = item.groupTitle?.lowercase() ?: ""
                        val name = item.name.lowercase()
                        val displayCat = item.groupTitle ?: "Uncategorized"

                        // Series are detected first; movies only among the rest
                        val isSeries = url.contains("/series/") ||
                                       group.contains("series") ||
                                       group.contains("seasons") ||
                                       name.contains("s01") || name.contains("s02") || name.contains("s03") ||
                                       name.contains("season") || name.contains("episode")

                        // Series win over movies. "Show S01E02" with a .mkv URL is a series
                        // because of "s01". "Film (2024)" in group "Action" with a .ts URL is a
                        // movie because of the year. An entry matching nothing, such as "News HD",
                        // is a live channel.
                        val isMovie = !isSeries && (url.contains("/movie/") ||
                                                   url.endsWith(".mp4") ||
                                                   url.endsWith(".mkv") ||
                                                   url.endsWith(".avi") ||
                                                   url.endsWith(".mov") ||
                                                   group.contains("movie") ||
                                                   group.contains("vod") ||
                                                   group.contains("cinema") ||
                                                   group.contains("films") ||
                                                   name.contains("(2023)") || name.contains("(2024)"))

                        when {
                            isSeries -> {
                                series.add(CachedSeries(index + 1, item.name, item.logoUrl, displayCat, item.url))
                                seriesCats.add(displayCat)
                            }
                            isMovie -> {
                                // The container is "mp4" or "mkv" from the URL ending, otherwise
                                // "ts", which also covers .avi and .mov.
                                movies.add(CachedMovie(index + 1, item.name, item.logoUrl, displayCat,
                                    if (url.endsWith(".mp4")) "mp4" else if (url.endsWith(".mkv")) "mkv" else "ts", item.url))
                                movieCats.add(displayCat)
                            }
                            else -> {
                                channels.add(CachedChannel(index + 1, item.name, item.logoUrl, displayCat, null, item.url))
                                liveCats.add(displayCat)
                            }
                        }
                    }

                    Log.d(TAG, "Categorized: Live=${channels.size}, Movies=${movies.size}, Series=${series.size}")

                    // Each group title serves as both category id and name. The sets keep one
                    // entry per distinct title.
                    val liveCatEntities = liveCats.map { CachedCategory(it, it, "LIVE") }
                    val vodCatEntities = movieCats.map { CachedCategory(it, it, "VOD") }
                    val seriesCatEntities = seriesCats.map { CachedCategory(it, it, "SERIES") }

                    // All three types are refreshed even when a type got no entries, in which case
                    // its DAO methods receive empty lists.
                    db.categoryDao().refreshCategories(liveCatEntities, "LIVE")
                    db.categoryDao().refreshCategories(vodCatEntities, "VOD")
                    db.categoryDao().refreshCategories(seriesCatEntities, "SERIES")

                    db.liveStreamDao().refreshCache(channels)
                    db.movieDao().refreshCache(movies)
                    db.seriesDao().refreshCache(series)

                    // One timestamp is shared by all three keys, since a single playlist pass
                    // produced every type.
                    val ts = System.currentTimeMillis()
                    prefs.edit().apply {
                        putLong("${KEY_LAST_CHANNELS_SYNC}_${user.id}", ts)
                        putLong("${KEY_LAST_MOVIES_SYNC}_${user.id}", ts)
                        putLong("${KEY_LAST_SERIES_SYNC}_${user.id}", ts)
                        apply()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "M3U Sync Error: ${e.message}", e)
            throw e
        }
    }

    /**
     * Type is one of the strings written above: "LIVE", "VOD" or "SERIES".
     */
    suspend fun getCategoriesFromCache(type: String) = withContext(Dispatchers.IO) {
        db.categoryDao().getCategoriesByType(type)
    }

    /**
     * "-1" means every channel; any other value is matched as a category id. The cache rows carry
     * no user id, so they hold whichever account synced last.
     */
    suspend fun getChannelsFromCache(categoryId: String = "-1") = withContext(Dispatchers.IO) {
        if (categoryId == "-1") db.liveStreamDao().getAllChannels()
        else db.liveStreamDao().getChannelsByCategory(categoryId)
    }

    /**
     * Same "-1" convention as for channels, applied to movies.
     */
    suspend fun getMoviesFromCache(categoryId: String = "-1") = withContext(Dispatchers.IO) {
        if (categoryId == "-1") db.movieDao().getAllMovies()
        else db.movieDao().getMoviesByCategory(categoryId)
    }

    /**
     * Same "-1" convention as for channels, applied to series.
     */
    suspend fun getSeriesFromCache(categoryId: String = "-1") = withContext(Dispatchers.IO) {
        if (categoryId == "-1") db.seriesDao().getAllSeries()
        else db.seriesDao().getSeriesByCategory(categoryId)
    }
}
