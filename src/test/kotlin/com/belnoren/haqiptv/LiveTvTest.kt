// Live TV, the player, catch-up, live with EPG and multi-screen, each started from
// the state after an Xtream login (demo/demo) and a sync from the stand-in, with the Intent the app sends.
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    /**
     * JUnit builds a new instance for each test, so these fields are set again before every test
     * method.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The size of the request log is taken when the instance is built, so assertStreamed looks
     * only at requests made during this test.
     */
    private val logStart = requestLog().size

    /**
     * Before every test, the database is emptied, an Xtream account is stored and made the
     * session, and a full sync is run. It all blocks on the IO dispatcher, so the cache is filled
     * before any activity starts.
     */
    @Before
    fun loginAndSync() = runBlocking(Dispatchers.IO) {
        val db = AppDatabase.getDatabase(app).apply { clearAllTables() }
        // No id is given, so the row gets a generated id. It is read back on the next line so the
        // session holds the stored user, id included.
        db.iptvUserDao().insertUser(IPTVUser(profileName = "Home", loginType = "Xtream", username = "demo", password = "demo", serverUrl = PROVIDER))
        val user = db.iptvUserDao().getLastInsertedUser()!!
        SessionManager(app).saveUser(user)
        IPTVSyncManager(app).syncChannels(user)
    }

    @Test
    fun liveTv() {
        val live = Robolectric.buildActivity(LiveTvActivity::class.java, Intent(app, LiveTvActivity::class.java)).setup()
        val cats = live.get().findViewById<RecyclerView>(R.id.rvCategories)
        val grid = live.get().findViewById<RecyclerView>(R.id.rvChannelsGrid)
        // Each category row becomes "name=count", so names and counts are checked in one
        // comparison.
        fun categories() = rows(cats).map { it.text(R.id.tvCategoryName) + "=" + it.text(R.id.tvCategoryCount) }
        fun channels() = rows(grid).map { it.text(R.id.tvChannelName) }
        // Categories load asynchronously: two built-in rows plus the three synced ones make 5.
        assertTrue(waitFor { categories().size == 5 })
        assertEquals(listOf("All Channels=4", "Favorites=0", "Adult 18+=1", "News=2", "Sports=1"), categories())
        assertEquals(listOf("News 24", "World Report", "Sport One", "Night Lounge"), channels())

        // Row 3 is News, after All Channels, Favorites and Adult 18+.
        rows(cats)[3].performClick()
        assertEquals(listOf("News 24", "World Report"), channels())
        // The search field is typed into after its button is tapped. The query "REPORT" still
        // matches "World Report", so the search ignores case.
        live.get().findViewById<View>(R.id.btnSearchChannels).performClick()
        live.get().findViewById<TextView>(R.id.etSearchChannels).text = "REPORT"
        assertEquals(listOf("World Report"), channels())

        // The grid now shows only World Report, so this stars World Report.
        rows(grid)[0].findViewById<View>(R.id.btn_star_favorite).performClick()
        // The favourite is written asynchronously, so the test polls until the Favorites count
        // reads 1.
        assertTrue(waitFor { categories()[1] == "Favorites=1" })
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
        rows(cats)[1].performClick()
        assertEquals(listOf("World Report"), channels())
        // Tapping the star again in the Favorites view removes the channel. The view then empties
        // and the count goes back to 0.
        rows(grid)[0].findViewById<View>(R.id.btn_star_favorite).performClick()
        assertTrue(waitFor { channels().isEmpty() && categories()[1] == "Favorites=0" })

        ParentalLockManager(app).setChannelsLock(true)  // as Settings sets it
        // The lock is changed behind the running activity. The pause and resume cycle is what
        // makes it reload, and the Adult 18+ row then disappears.
        live.pause().resume()
        assertEquals(listOf("All Channels=4", "Favorites=0", "News=2", "Sports=1"), categories())

        rows(cats)[0].performClick()
        // Row 0 of All Channels is News 24, whose stream id is 101.
        rows(grid)[0].performClick()
        // The started intent is checked, not run: the player is opened with the live type and an
        // integer stream id.
        val play = shadowOf(live.get()).nextStartedActivity
        assertEquals(LivePlayerActivity::class.java.name, play.component!!.className)
        assertEquals(101, play.getIntExtra("STREAM_ID", 0))
        assertEquals("LIVE", play.getStringExtra("STREAM_TYPE"))
    }

    @Test
    fun player() {
        val live = Robolectric.buildActivity(LiveTvActivity::class.java, Intent(app, LiveTvActivity::class.java)).setup()
        assertTrue(waitFor { rows(live.get().findViewById(R.id.rvCategories)).size == 5 })
        // Row 3 is News, so the player's channel list holds just its two channels.
        rows(live.get().findViewById(R.id.rvCategories))[3].performClick()  // News
        rows(live.get().findViewById(R.id.rvChannelsGrid))[0].performClick()
        // The player is built from the very intent LiveTvActivity started, so the extras are the
        // ones the app sends.
        val p = Robolectric.buildActivity(LivePlayerActivity::class.java, shadowOf(live.get()).nextStartedActivity).setup().get()
        val view = p.findViewById<PlayerView>(R.id.playerView)
        fun uri() = uri(view)
        assertEquals("$PROVIDER/live/demo/demo/101.ts", uri())
        assertStreamed(uri())
        val nav = p.findViewById<RecyclerView>(R.id.rvChannelNav)
        // The navigation list loads asynchronously. Two rows means it follows the category picked,
        // News, not all channels.
        assertTrue(waitFor { rows(nav).size == 2 })
        // Next moves from 101 to 102 within the News list and updates the title shown.
        p.findViewById<View>(R.id.btn_custom_next).performClick()
        assertEquals("$PROVIDER/live/demo/demo/102.ts", uri())
        assertEquals("World Report", p.findViewById<TextView>(R.id.txtPlayerMovieName).text.toString())
        // The EPG line of each row fills in asynchronously, so the test waits for the now-playing
        // title of the channel in that row.
        assertTrue(waitFor { rows(nav)[1].text(R.id.tvEpgInfo) == "Global View" })
        p.findViewById<View>(R.id.btn_custom_prev).performClick()
        assertEquals("$PROVIDER/live/demo/demo/101.ts", uri())
        assertTrue(waitFor { rows(nav)[0].text(R.id.tvEpgInfo) == "News Hour" })

        // The fullscreen toggle hides the left panel, and a second tap shows it again.
        p.findViewById<View>(R.id.btnFullscreenToggle).performClick()
        assertEquals(View.GONE, p.findViewById<View>(R.id.llLeftPanel).visibility)
        p.findViewById<View>(R.id.btnFullscreenToggle).performClick()
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.llLeftPanel).visibility)
        // A single tap on the aspect button switches the view to RESIZE_MODE_FILL.
        p.findViewById<View>(R.id.btn_aspect_ratio).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
    }

    @Test
    fun catchUp() {
        // In CATCHUP mode, tapping a channel opens CatchUpActivity instead of the player.
        val live = Robolectric.buildActivity(LiveTvActivity::class.java, Intent(app, LiveTvActivity::class.java).putExtra("MODE", "CATCHUP")).setup()
        assertTrue(waitFor { rows(live.get().findViewById(R.id.rvChannelsGrid)).size == 4 })
        rows(live.get().findViewById(R.id.rvChannelsGrid))[0].performClick()  // News 24
        val archive = shadowOf(live.get()).nextStartedActivity
        assertEquals(CatchUpActivity::class.java.name, archive.component!!.className)
        val cu = Robolectric.buildActivity(CatchUpActivity::class.java, archive).setup().get()
        val days = cu.findViewById<RecyclerView>(R.id.rvArchiveDays)
        val recordings = cu.findViewById<RecyclerView>(R.id.rvRecordings)
        // The recordings adapter is set asynchronously; its first non-null value is the starting
        // point for the loop.
        assertTrue(waitFor { recordings.adapter != null })
        // The archive is offered as seven day rows.
        assertEquals(7, rows(days).size)
        // Maps each recording title to the index of the day row it appeared under. A title listed
        // on two days would keep only the later index.
        val dayOf = mutableMapOf<String, Int>()
        for (d in 0 until 7) {
            // Each day tap installs a new adapter, so comparing by identity (!==) shows that the
            // list for the tapped day has arrived.
            val shown = recordings.adapter
            rows(days)[d].performClick()
            assertTrue(waitFor { recordings.adapter !== shown })
            rows(recordings).forEach { dayOf[it.text(android.R.id.text1)] = d }
        }
        // the programmes that have ended, each under its own day; none on air or to come
        assertEquals(setOf("Morning Brief", "Markets Today", "World at Noon", "Weather Desk"), dayOf.keys)

        // The adapter now shown is kept so the wait below can tell when the tapped day's list
        // replaces it.
        val shown = recordings.adapter
        // The day row recorded for Weather Desk is opened, so the programme can be picked wherever
        // the dates fall.
        rows(days)[dayOf["Weather Desk"]!!].performClick()
        assertTrue(waitFor { recordings.adapter !== shown })
        // single fails if Weather Desk is missing or listed twice on that day.
        rows(recordings).single { it.text(android.R.id.text1) == "Weather Desk" }.performClick()
        val play = shadowOf(cu).nextStartedActivity
        // The start time depends on the day the test runs, so only the shape is checked: a
        // 60-minute duration, a start on the hour, and stream 101.
        assertTrue(play.getStringExtra("STREAM_URL")!!.matches(Regex("$PROVIDER/timeshift/demo/demo/60/\\d{4}-\\d\\d-\\d\\d:\\d\\d-00/101\\.ts")))
        val p = Robolectric.buildActivity(LivePlayerActivity::class.java, play).setup().get()
        val uri = uri(p.findViewById(R.id.playerView))
        // The player plays the URL from the intent unchanged.
        assertEquals(play.getStringExtra("STREAM_URL"), uri)
        assertStreamed(uri)
    }

    @Test
    fun liveWithEpg() {
        val epg = Robolectric.buildActivity(LiveEpgActivity::class.java, Intent(app, LiveEpgActivity::class.java)).setup().get()
        val channels = epg.findViewById<RecyclerView>(R.id.rvEpgChannels)
        val programmes = epg.findViewById<RecyclerView>(R.id.rvEpgPrograms)
        val nowPlaying = epg.findViewById<TextView>(R.id.tvNowPlaying)
        // The programme on air is loaded asynchronously, and the list below is read only after it
        // is shown.
        assertTrue(waitFor { nowPlaying.text == "Now: News Hour" })
        assertEquals(listOf("News 24", "World Report", "Sport One", "Night Lounge"), rows(channels).map { it.text(android.R.id.text1) })
        val listing = rows(programmes)
        assertEquals(listOf("Morning Brief", "Markets Today", "World at Noon", "Weather Desk", "News Hour", "Late Edition"), listing.map { it.text(android.R.id.text1) })
        // Row 3 (Weather Desk) has ended and is marked as archive. Row 4 (News Hour) is on air.
        assertTrue(listing[3].text(android.R.id.text2).endsWith("(ARCHIVE)"))
        assertTrue(listing[4].text(android.R.id.text2).endsWith("(NOW PLAYING)"))

        // Tapping an archive row opens CatchUpActivity with the channel's stream id as a String,
        // whereas the live player gets an Int.
        listing[3].performClick()
        val archive = shadowOf(epg).nextStartedActivity
        assertEquals(CatchUpActivity::class.java.name, archive.component!!.className)
        assertEquals("101", archive.getStringExtra("STREAM_ID"))
        val cu = Robolectric.buildActivity(CatchUpActivity::class.java, archive).setup().get()
        // CatchUpActivity starts playback of the chosen programme by itself.
        // peekNextStartedActivity waits for it without taking the intent, and the next line takes
        // it.
        assertTrue(waitFor { shadowOf(cu).peekNextStartedActivity() != null })
        val play = shadowOf(cu).nextStartedActivity
        assertEquals("Weather Desk", play.getStringExtra("STREAM_NAME"))
        assertTrue(play.getStringExtra("STREAM_URL")!!.startsWith("$PROVIDER/timeshift/demo/demo/60/"))

        rows(channels)[1].performClick()  // World Report keeps no archive
        assertTrue(waitFor { nowPlaying.text == "Now: Global View" })
        // World Report keeps no archive, so tapping any of its programmes only shows a toast.
        rows(programmes)[0].performClick()
        assertEquals("Catch-up not available for this channel", ShadowToast.getTextOfLatestToast())
        // Row 3 is Night Lounge, which has no programmes, so the now-playing line reports that no
        // EPG was found.
        rows(channels)[3].performClick()  // Night Lounge has no programmes
        assertTrue(waitFor { nowPlaying.text == "No EPG Data Found" })
    }

    @Test
    fun multiScreen() {
        val ms = Robolectric.buildActivity(MultiScreenActivity::class.java, Intent(app, MultiScreenActivity::class.java)).setup().get()
        // The slot containers are named container1, container2 and so on, so their ids are looked
        // up by name at run time.
        fun slot(n: Int) = ms.findViewById<View>(ms.resources.getIdentifier("container$n", "id", ms.packageName))
        fun player(n: Int) = screen(ms, n).player!!
        // Row 0 of the picker is News 24 (101) and row 2 is Sport One (103).
        pick(ms, 1, 0)
        pick(ms, 2, 2)
        assertEquals("$PROVIDER/live/demo/demo/101.ts", uri(screen(ms, 1)))
        assertEquals("$PROVIDER/live/demo/demo/103.ts", uri(screen(ms, 2)))
        assertStreamed("$PROVIDER/live/demo/demo/103.ts")
        // Once slot 2 is playing, its label is hidden.
        assertEquals(View.GONE, ms.findViewById<View>(R.id.tvLabel2).visibility)
        // Only one slot is audible: the one picked last (slot 2) is at full volume and slot 1 is
        // muted.
        assertEquals(listOf(0f, 1f), listOf(player(1).volume, player(2).volume))
        // Tapping slot 1 moves the sound to it, mutes slot 2 and marks slot 1 as selected.
        slot(1).performClick()
        assertEquals(listOf(1f, 0f), listOf(player(1).volume, player(2).volume))
        assertTrue(slot(1).isSelected)
    }

    /** A playlist (M3U) channel plays its own URL in a multi-screen slot. */
    @Test
    fun playlistChannelOnMultiScreen() {
        // An M3U account whose serverUrl is the playlist address. The sync below reads its
        // channels from that playlist.
        val m3u = IPTVUser(id = 2, profileName = "List", loginType = "M3U", serverUrl = "$PROVIDER/get.php?username=demo&password=demo")
        SessionManager(app).saveUser(m3u)
        // The sync runs to completion before the activity starts, so the picker lists the
        // playlist's channels.
        runBlocking(Dispatchers.IO) { IPTVSyncManager(app).syncChannels(m3u) }
        val ms = Robolectric.buildActivity(MultiScreenActivity::class.java, Intent(app, MultiScreenActivity::class.java)).setup().get()
        pick(ms, 1, 2)  // in the playlist's order: News 24, World Report, Sport One
        // The slot plays the URL that came from the playlist entry itself.
        assertEquals("$PROVIDER/live/demo/demo/103.ts", uri(screen(ms, 1)))
    }

    /**
     * When there is no media item the safe calls yield null, and toString() on it gives the text
     * "null", so the comparison fails instead of throwing.
     */
    private fun uri(view: PlayerView) = view.player!!.currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * The player views are named playerView1, playerView2 and so on, so their ids are looked up by
     * name.
     */
    private fun screen(ms: MultiScreenActivity, n: Int) = ms.findViewById<PlayerView>(ms.resources.getIdentifier("playerView$n", "id", ms.packageName))

    /** Long-presses slot [n] (until the channels have loaded) and picks the channel in [row]. */
    private fun pick(ms: MultiScreenActivity, n: Int, row: Int) {
        // Long-pressing the slot does nothing until the channels are loaded, so the test keeps
        // long-pressing until a dialog is showing.
        val slot = ms.findViewById<View>(ms.resources.getIdentifier("container$n", "id", ms.packageName))
        assertTrue(waitFor { slot.performLongClick(); ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, row.toLong())
        // The item click posts its work to the main looper. Idling runs it, so the slot's player
        // is set by the time pick returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stand-in answered the stream request, made during this test, with 200. */
    private fun assertStreamed(url: String) = assertTrue(waitFor { requestLog().drop(logStart).any { it.endsWith("GET $url -> 200") } })

    /**
     * Reads a TextView inside this view as a String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The list's rows, laid out in a frame large enough to hold them all. */
}
