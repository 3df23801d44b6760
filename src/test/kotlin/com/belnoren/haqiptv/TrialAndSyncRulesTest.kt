// Rules under jobs 6, 7 and 5: the 3-day trial counted from the first launch (PremiumCheck), and the
// per-user sync timestamps and 24-hour cache validity (IPTVSyncManager) behind "Last updated".
package com.belnoren.haqiptv

import android.content.Context
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_CHANNELS_SYNC
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_MOVIES_SYNC
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_SERIES_SYNC
import com.belnoren.haqiptv.utils.PremiumCheck
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrialAndSyncRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hour = 3600000L

    @Test
    fun trialLastsThreeDaysFromFirstLaunch() {
        val prefs = app.getSharedPreferences("HaqTrialPrefs", Context.MODE_PRIVATE)
        val before = System.currentTimeMillis()
        assertEquals(0L, PremiumCheck.getDaysSinceInstall(app)) // the first launch is stored now
        assertTrue(prefs.getLong("first_launch_timestamp", 0) >= before)
        for ((ago, days, active) in listOf(Triple(72 * hour - 60000, 2L, true), Triple(72 * hour, 3L, false))) {
            prefs.edit().putLong("first_launch_timestamp", System.currentTimeMillis() - ago).commit()
            assertEquals(days, PremiumCheck.getDaysSinceInstall(app))
            assertEquals(active, PremiumCheck.isTrialActive(app))
            assertEquals(active, PremiumCheck.canAccessPremiumFeatures(app))
        }
    }

    @Test
    fun syncStampsEachUserAndTypeAndStaysValidForADay() = runBlocking {
        Thread { AppDatabase.getDatabase(app).clearAllTables() }.run { start(); join() }
        val sync = IPTVSyncManager(app)
        val demo = IPTVUser(7, "Home", "Xtream", "demo", "demo", PROVIDER)
        assertFalse(sync.isCacheValid(KEY_LAST_CHANNELS_SYNC, demo.id))
        val before = System.currentTimeMillis()
        sync.syncChannels(demo)
        assertTrue(sync.getLastSyncTime(KEY_LAST_CHANNELS_SYNC, demo.id) in before..System.currentTimeMillis())
        assertTrue(sync.isDataDownloaded(KEY_LAST_CHANNELS_SYNC, demo.id))
        assertFalse(sync.isCacheValid(KEY_LAST_CHANNELS_SYNC, 8)) // another user
        assertFalse(sync.isCacheValid(KEY_LAST_MOVIES_SYNC, demo.id)) // another type
        // valid for 24 hours after the sync
        val prefs = app.getSharedPreferences("haq_iptv_sync_prefs", Context.MODE_PRIVATE)
        for ((ago, valid) in listOf(23 * hour to true, 25 * hour to false)) {
            prefs.edit().putLong("${KEY_LAST_CHANNELS_SYNC}_7", System.currentTimeMillis() - ago).commit()
            assertEquals(valid, sync.isCacheValid(KEY_LAST_CHANNELS_SYNC, demo.id))
        }
        // a fresh time over an empty table is not downloaded data
        sync.syncMovies(demo)
        Thread { AppDatabase.getDatabase(app).clearAllTables() }.run { start(); join() }
        assertTrue(sync.isCacheValid(KEY_LAST_MOVIES_SYNC, demo.id))
        assertFalse(sync.isDataDownloaded(KEY_LAST_MOVIES_SYNC, demo.id))

        // a provider error fails the sync and stamps nothing
        assertThrows(Exception::class.java) { runBlocking { sync.syncSeries(IPTVUser(9, "Broken", "Xtream", "e500", "x", PROVIDER)) } }
        assertEquals(0L, sync.getLastSyncTime(KEY_LAST_SERIES_SYNC, 9))

        // one M3U playlist stamps live, movies and series with the same time
        sync.syncChannels(IPTVUser(10, "List", "M3U", serverUrl = "$PROVIDER/get.php?username=demo&password=demo&type=m3u_plus"))
        val stamps = listOf(KEY_LAST_CHANNELS_SYNC, KEY_LAST_MOVIES_SYNC, KEY_LAST_SERIES_SYNC).map { sync.getLastSyncTime(it, 10) }
        assertTrue(stamps[0] > 0 && stamps.distinct().size == 1)
    }
}
