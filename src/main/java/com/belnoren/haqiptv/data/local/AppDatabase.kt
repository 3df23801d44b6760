/*
 * Declares the Room database that holds favorites, notifications, the cached channels, movies,
 * series, categories and EPG listings, and users and recently watched entries, with one DAO
 * accessor for each area. getDatabase returns one shared instance per process. It builds that
 * instance lazily under a lock with double-checked locking. Changing an entity requires raising
 * the version. With destructive fallback, a version change with no migration drops the stored
 * data.
 */
package com.belnoren.haqiptv.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Because exportSchema is false, no schema files are written for this version.
 */
@Database(
    entities = [
        FavoriteItem::class,
        NotificationItem::class,
        CachedChannel::class,
        CachedMovie::class,
        CachedSeries::class,
        com.belnoren.haqiptv.data.remote.EpgListing::class,
        CachedCategory::class,
        IPTVUser::class,
        RecentlyWatched::class
    ],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun favoriteDao(): FavoriteDao
    abstract fun notificationDao(): NotificationDao
    abstract fun liveStreamDao(): LiveStreamDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun categoryDao(): CategoryDao
    abstract fun iptvUserDao(): IPTVUserDao
    abstract fun recentlyWatchedDao(): RecentlyWatchedDao

    companion object {
        /**
         * Volatile makes a fully built instance visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        @JvmStatic
        fun getDatabase(context: Context): AppDatabase {
            // The fast path skips the lock once the instance exists; only the first callers
            // contend.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock: another thread may have built it meanwhile.
                INSTANCE?.let { return it }
                // Uses the application context so the singleton never holds on to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "haq_iptv_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
