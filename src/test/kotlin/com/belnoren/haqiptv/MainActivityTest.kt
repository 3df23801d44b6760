// MainActivity: launch, Xtream account, M3U playlist by URL and by file, single stream;
// and the Xtream login's error branches.
package com.belnoren.haqiptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.media3.ui.PlayerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.SessionManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getDatabase again instead of holding a reference.
     */
    private val db get() = AppDatabase.getDatabase(app)

    @Before
    fun emptyDatabase() = clearDatabase()

    /**
     * By default the activity gets the launcher intent, as when the app is opened from the home
     * screen.
     */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Polls until an activity has been started and returns its intent, or null if none appears in
     * time. The intent is taken out of the queue.
     */
    private fun Activity.next(): Intent? { var i: Intent? = null; waitFor { shadowOf(this).nextStartedActivity?.also { i = it } != null }; return i }

    @Test
    fun launchShowsSetupWithoutSessionAndDashboardWithOne() {
        val setup = start()
        // With no session the setup screen is shown and the Xtream form stays hidden.
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.containerDashboard).visibility)
        assertEquals(View.GONE, setup.findViewById<View>(R.id.containerXtreamLogin).visibility)
        assertEquals(null, shadowOf(setup).nextStartedActivity)

        // Positional arguments: id, profile name, login type, username, password, server URL.
        SessionManager(app).saveUser(IPTVUser(1, "Home", "Xtream", "demo", "demo", PROVIDER))
        val redirected = start()
        // With a session stored, launching goes straight to the dashboard and MainActivity
        // finishes itself.
        assertEquals(DashboardActivity::class.java.name, shadowOf(redirected).nextStartedActivity.component!!.className)
        assertTrue(redirected.isFinishing)
    }

    @Test
    fun xtreamAccountIsCheckedSavedSyncedAndOpensDashboard() {
        val a = start()
        a.tap(R.id.btnXtream)
        a.type(R.id.etXtreamName, "Home"); a.type(R.id.etXtreamUser, "demo"); a.type(R.id.etXtreamPass, "demo")
        // The full player_api address with its query is typed in. The saved serverUrl is the bare
        // PROVIDER, so the path and query are stripped before saving.
        a.type(R.id.etXtreamUrl, "$PROVIDER/player_api.php?username=demo&password=demo")
        a.tap(R.id.btnXtreamLoginSubmit)

        assertEquals(DashboardActivity::class.java.name, a.next()!!.component!!.className)
        assertEquals("Login Successful! Welcome back.", ShadowToast.getTextOfLatestToast())
        val saved = SessionManager(app).getUser()!!
        assertEquals(listOf("Home", "Xtream", "demo", PROVIDER), listOf(saved.profileName, saved.loginType, saved.username, saved.serverUrl))
        // The database is read after the dashboard intent appears, which shows the sync is done
        // before navigation happens.
        runBlocking {
            // The session user is the row stored in the database, generated id included.
            assertEquals(saved.id, db.iptvUserDao().getLastInsertedUser()!!.id)
            assertEquals(listOf("Adult 18+", "News", "Sports"), db.categoryDao().getCategoriesByType("LIVE").map { it.categoryName })
            assertEquals(listOf("Fast Road", "Late Show 18+", "Quiet Harbor"), db.movieDao().getAllMovies().map { it.name })
            assertEquals(listOf("Harbor Police", "Office Days"), db.seriesDao().getAllSeries().map { it.name })
            assertEquals(listOf("News 24", "World Report", "Sport One", "Night Lounge"), db.liveStreamDao().getAllChannels().map { it.name })
        }
    }

    @Test
    fun xtreamLoginErrorsGiveTheirMessages() {
        val a = start()
        a.tap(R.id.btnXtream)
        a.type(R.id.etXtreamName, "Home")
        val invalid = "Invalid username or password. Please check your details and try again."
        // Each case is (username, password, server URL) paired with the toast it must produce.
        // e512 falls back to the invalid-credentials message, an unreachable host gives the
        // connection message, and an empty password never reaches the server.
        listOf(
            Triple("old", "old", PROVIDER) to "Your account has expired. Please contact your provider to renew your subscription.",
            Triple("demo", "nope", PROVIDER) to invalid,
            Triple("busy", "busy", PROVIDER) to "Maximum connections reached. Please logout from other devices.",
            Triple("e404", "e404", PROVIDER) to "Server not found. Please check your Server URL.",
            Triple("e500", "e500", PROVIDER) to "Internal server error. Please try again later.",
            Triple("e512", "e512", PROVIDER) to invalid,
            Triple("demo", "demo", "http://no-such-provider.example:8080") to "Unable to connect. Please check your internet connection or Server URL.",
            Triple("demo", "", PROVIDER) to "Please fill all fields",
        ).forEach { (account, message) ->
            ShadowToast.reset()
            a.type(R.id.etXtreamUser, account.first); a.type(R.id.etXtreamPass, account.second); a.type(R.id.etXtreamUrl, account.third)
            a.tap(R.id.btnXtreamLoginSubmit)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            // The account triple is the assertion message, so a failure shows which case went
            // wrong.
            assertEquals(account.toString(), message, ShadowToast.getTextOfLatestToast())
        }
        // No failed attempt opens an activity or saves a session.
        assertEquals(null, shadowOf(a).nextStartedActivity)
        assertEquals(null, SessionManager(app).getUser())
    }

    /** A sync whose catalogue requests are refused (an expired account) reports false to its caller, not an exception. */
    @Test
    fun refusedSyncReportsFailure() {
        val a = start()
        // The sync is called directly, off the main thread, with the account the server treats as
        // expired. It must return false.
        assertFalse(runBlocking(Dispatchers.IO) { a.syncXtreamData(IPTVUser(1, "Old", "Xtream", "old", "old", PROVIDER)) })
    }

    @Test
    fun m3uPlaylistByUrlIsParsedSavedAndOpensDashboard() {
        // This URL is kept whole as the account's serverUrl, unlike the Xtream address, which is
        // cut down.
        val url = "$PROVIDER/get.php?username=demo&password=demo&type=m3u_plus"
        val a = start()
        a.tap(R.id.btnPlaylist)
        a.type(R.id.etPlaylistName, "Web list"); a.type(R.id.etM3uPath, url)
        a.tap(R.id.btnAddUserPlaylist)

        assertEquals(DashboardActivity::class.java.name, a.next()!!.component!!.className)
        // The log line shows the playlist was actually fetched from the server and answered with
        // 200.
        assertTrue(requestLog().any { it.contains("GET $url -> 200") })
        assertEquals(url, SessionManager(app).getUser()!!.serverUrl)
        runBlocking {
            val news = db.liveStreamDao().getChannelsByCategory("News")
            // Each channel keeps the stream URL from its playlist entry.
            assertEquals(listOf("News 24" to "$PROVIDER/live/demo/demo/101.ts", "World Report" to "$PROVIDER/live/demo/demo/102.ts"), news.map { it.name to it.url })
            assertTrue(db.categoryDao().getCategoriesByType("LIVE").map { it.categoryName }.containsAll(listOf("News", "Sports")))
        }
    }

    @Test
    fun m3uPlaylistByFileIsSortedIntoLiveMoviesSeries() {
        // The playlist file is written before the activity starts. It has two movie entries, one
        // series episode, and one channel without a group.
        val file = File(app.filesDir, "picked.m3u").apply {
            writeText(
                """
                #EXTM3U
                #EXTINF:-1 tvg-logo="http://logo/n.png" group-title="News",News 24
                $PROVIDER/live/demo/demo/101.ts
                #EXTINF:-1 group-title="Cinema Action",Fast Road
                $PROVIDER/movie/demo/demo/201.mp4
                #EXTINF:-1 group-title="VOD Drama",Quiet Harbor
                $PROVIDER/movie/demo/demo/202.mkv
                #EXTINF:-1 group-title="Series Comedy",Office Days S01 E01
                $PROVIDER/series/demo/demo/4011.mp4
                #EXTINF:-1,Loose Channel
                $PROVIDER/live/demo/demo/102.ts
                """.trimIndent()
            )
        }
        val picked = Uri.parse("content://com.example.files/picked.m3u")
        // The Robolectric content resolver returns this file's contents when the picked content
        // URI is opened.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }

        val a = start()
        a.tap(R.id.btnPlaylist)
        a.type(R.id.etPlaylistName, "File list")
        // The file option must be selected before the browse button opens a picker.
        a.tap(R.id.rbFile)
        a.tap(R.id.btnBrowseM3u)
        val pick = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Delivers the picked URI as if the user had chosen it in the picker that GET_CONTENT
        // opened.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        a.tap(R.id.btnAddUserPlaylist)

        assertEquals(DashboardActivity::class.java.name, a.next()!!.component!!.className)
        // For a file, the content URI is saved as m3uFilePath.
        assertEquals(picked.toString(), SessionManager(app).getUser()!!.m3uFilePath)
        runBlocking {
            // The stream ids match each entry's 1-based position in the file: News 24 is the first
            // entry and Loose Channel the fifth, and the entries in between went to movies and
            // series.
            assertEquals(listOf(1 to "News 24", 5 to "Loose Channel"), db.liveStreamDao().getAllChannels().map { it.streamId to it.name })
            assertEquals(listOf("Fast Road", "Quiet Harbor"), db.movieDao().getAllMovies().map { it.name })
            assertEquals(listOf("Office Days S01 E01"), db.seriesDao().getAllSeries().map { it.name })
            // The channel with no group-title is filed under "Uncategorized", which sorts after
            // "News".
            assertEquals(listOf("News", "Uncategorized"), db.categoryDao().getCategoriesByType("LIVE").map { it.categoryName })
            assertEquals(listOf("Cinema Action", "VOD Drama"), db.categoryDao().getCategoriesByType("VOD").map { it.categoryName })
            assertEquals(listOf("Series Comedy"), db.categoryDao().getCategoriesByType("SERIES").map { it.categoryName })
        }
    }

    @Test
    fun singleStreamUrlPlaysInLivePlayer() {
        // With a session saved, the plain launcher intent would redirect to the dashboard (see the
        // first test). The FROM_PROFILE_SWITCH extra keeps the setup screen open.
        SessionManager(app).saveUser(IPTVUser(1, "Home", "Xtream", "demo", "demo", PROVIDER))
        val url = "$PROVIDER/live/demo/demo/103.ts"
        val a = start(Intent(app, MainActivity::class.java).putExtra("FROM_PROFILE_SWITCH", true))
        a.tap(R.id.btnSingleStream)
        a.type(R.id.etSingleStreamUrl, url)
        a.tap(R.id.btnPlaySingle)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(LivePlayerActivity::class.java.name, intent.component!!.className)

        // The log size is taken before the player is built, so only requests from that player
        // count below.
        val logged = requestLog().size
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup().get()
            .findViewById<PlayerView>(R.id.playerView).player!!
        // The player plays exactly the URL that was typed in.
        assertEquals(Uri.parse(url), player.currentMediaItem?.localConfiguration?.uri)
        assertTrue(waitFor { requestLog().drop(logged).any { it.contains("GET $url -> 200") } })
    }
}
