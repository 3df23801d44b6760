// Rules: the 3-day trial counted from the first launch (PremiumCheck), and the
// per-user, per-type sync timestamps (IPTVSyncManager) that "Last updated" shows.
package com.belnoren.haqiptv

import android.content.Context
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_CHANNELS_SYNC
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_MOVIES_SYNC
import com.belnoren.haqiptv.utils.IPTVSyncManager.Companion.KEY_LAST_SERIES_SYNC
import com.belnoren.haqiptv.utils.PremiumCheck
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        // a minute before the third day ends the trial is still on (DashboardTest sees it end)
        prefs.edit().putLong("first_launch_timestamp", System.currentTimeMillis() - 72 * hour + 60000).commit()
        assertEquals(2L, PremiumCheck.getDaysSinceInstall(app))
        assertTrue(PremiumCheck.isTrialActive(app))
        assertTrue(PremiumCheck.canAccessPremiumFeatures(app))
    }

    @Test
    fun syncStampsEachUserAndType() = runBlocking {
        val sync = IPTVSyncManager(app)
        val demo = IPTVUser(7, "Home", "Xtream", "demo", "demo", PROVIDER)
        val before = System.currentTimeMillis()
        sync.syncChannels(demo)
        assertTrue(sync.getLastSyncTime(KEY_LAST_CHANNELS_SYNC, demo.id) in before..System.currentTimeMillis())
        assertEquals(0L, sync.getLastSyncTime(KEY_LAST_CHANNELS_SYNC, 8)) // another user
        assertEquals(0L, sync.getLastSyncTime(KEY_LAST_MOVIES_SYNC, demo.id)) // another type

        // a provider error fails the sync and stamps nothing
        assertThrows(Exception::class.java) { runBlocking { sync.syncSeries(IPTVUser(9, "Broken", "Xtream", "e500", "x", PROVIDER)) } }
        assertEquals(0L, sync.getLastSyncTime(KEY_LAST_SERIES_SYNC, 9))

        // one M3U playlist stamps live, movies and series with the same time
        sync.syncChannels(IPTVUser(10, "List", "M3U", serverUrl = "$PROVIDER/get.php?username=demo&password=demo&type=m3u_plus"))
        val stamps = listOf(KEY_LAST_CHANNELS_SYNC, KEY_LAST_MOVIES_SYNC, KEY_LAST_SERIES_SYNC).map { sync.getLastSyncTime(it, 10) }
        assertTrue(stamps[0] > 0 && stamps.distinct().size == 1)
    }
}
