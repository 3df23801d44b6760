// The dashboard (account, trial, clock, auto sync, refresh, info dialogs, logout), the premium
// login, the trial gate on downloads and the links, and notifications (launch extras, TTS, notice marquee).
package com.belnoren.haqiptv

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.SessionManager
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * db and session are getters, so each use fetches the database and builds a new SessionManager
     * over the same stored data.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getDatabase(app)
    private val session get() = SessionManager(app)

    @Before
    fun loggedIn() {
        // Each test starts with an empty database and one Xtream profile saved as the session
        // user. The profile is read back so that the session holds its generated id.
        clearDatabase()
        session.saveUser(runBlocking {
            db.iptvUserDao().insertUser(IPTVUser(profileName = "Home", loginType = "Xtream", username = "demo", password = "demo", serverUrl = PROVIDER))
            db.iptvUserDao().getLastInsertedUser()!!
        })
    }

    @Test
    fun dashboardShowsAccountSyncsAndLogsOut() {
        // setup() takes the activity to resumed, so its start-up work, the auto sync included, has
        // already begun.
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("Logged in: Home", dash.text(R.id.txt_logged_in_user))
        // With no stored first launch the trial has its full three days; trialGatesDownloads
        // covers the end of the trial.
        assertEquals("Trial Active (3 days left)", dash.text(R.id.tvTrialStatus))
        // Expects a three-letter month, a two-digit day and a four-digit year, then two spaces and
        // hh:mm:ss.
        assertTrue(dash.text(R.id.tvDateTime).matches(Regex("\\w{3} \\d{2}, \\d{4}  \\d{2}:\\d{2}:\\d{2}")))
        // the expiry is read fresh from the provider
        assertTrue(waitFor { dash.text(R.id.txt_expiry_date).matches(Regex("ID Expiry: \\d{4}-\\d{2}-\\d{2}")) })

        // auto sync: progress, then each section's last-updated time, then the card goes
        syncs(dash)
        // After the sync, each section must show a last-updated stamp to the minute.
        for (id in listOf(R.id.tvUpdateLive, R.id.tvUpdateMovies, R.id.tvUpdateSeries))
            assertTrue(dash.text(id).matches(Regex("Last updated: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        // The sync must have stored rows in all three tables, not just updated the labels.
        runBlocking { assertTrue(listOf(db.liveStreamDao().getAllChannels(), db.movieDao().getAllMovies(), db.seriesDao().getAllSeries()).all { it.isNotEmpty() }) }
        // a refresh button syncs again
        dash.findViewById<View>(R.id.btnRefreshMovies).performClick()
        // The percentage resets to 0% on the click itself, before any network work, so this check
        // needs no wait.
        assertEquals("0%", dash.text(R.id.tvSyncPercentage))
        syncs(dash)

        // user-info dialog: fresh account info from the provider
        dash.findViewById<View>(R.id.iv_avatar).performClick()
        // The latest dialog is the one the avatar tap opened.
        val info = ShadowDialog.getLatestDialog().window!!.decorView
        // The connection count comes from the network, so the field is polled until it is filled.
        assertTrue(waitFor { info.text(R.id.tv_max_cons) == "2" })
        assertEquals("demo", info.text(R.id.tv_username)); assertEquals("No", info.text(R.id.tv_trial))
        info.findViewById<View>(R.id.btnBack).performClick()

        // premium-info dialog (no premium: the trial), and logout from it
        dash.findViewById<View>(R.id.btn_action_info).performClick()
        val premium = ShadowDialog.getLatestDialog().window!!.decorView
        // Without premium the dialog reports Trial as the package and Active as the status.
        assertEquals("Trial", premium.text(R.id.tvInfoPackage)); assertEquals("Active", premium.text(R.id.tvInfoStatus))
        premium.findViewById<View>(R.id.btnDialogLogout).performClick()
        // Logout must start MainActivity, clear the session and finish the dashboard.
        assertEquals(MainActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
        assertNull(session.user)
        assertTrue(dash.isFinishing)
        // logging out does not restart the trial
        assertTrue(app.getSharedPreferences("HaqTrialPrefs", Context.MODE_PRIVATE).contains("first_launch_timestamp"))
    }

    @Test
    fun premiumLoginIsRefusedAndLinksOpen() {
        // Records how many requests were logged before this test, so that only the new ones are
        // searched.
        val seen = requestLog().size
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dash.findViewById<View>(R.id.btn_action_add).performClick()
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.containerPremiumLogin).visibility)
        dash.findViewById<View>(R.id.btnPremiumLoginSubmit).performClick()
        // Empty fields stop the login with a toast before any request is made.
        assertEquals("Enter credentials", ShadowToast.getTextOfLatestToast())
        dash.findViewById<EditText>(R.id.etPremiumUser).setText("buyer@example.com")
        dash.findViewById<EditText>(R.id.etPremiumPass).setText("secret")
        dash.findViewById<View>(R.id.btnPremiumLoginSubmit).performClick()
        // The login answer arrives off the main thread, so the toast is polled for.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Login Failed: ") == true })
        // The form body is URL-encoded, so "@" in the email appears as %40.
        assertTrue(requestLog().drop(seen).any { it.contains("POST https://auth-server.example/player-control/") && it.contains("buyer%40example.com") })
        // A refused login leaves the trial status as it was.
        assertEquals("Trial Active (3 days left)", dash.text(R.id.tvTrialStatus))

        dash.findViewById<View>(R.id.btn_top_get_premium).performClick()
        assertEquals("https://stream-portal.example/haq-iptv-player/", dash.viewed())
        dash.findViewById<View>(R.id.btn_top_whatsapp_support).performClick()
        assertTrue(dash.viewed().startsWith("https://api.whatsapp.com/send?phone="))
        dash.findViewById<View>(R.id.btn_top_get_subscription).performClick()
        // The popup's items are not in the activity's view tree, so popupList finds their ListView
        // through the window manager.
        popupList(dash).performItemClick(null, 0, 0)
        assertEquals("https://stream-portal.example/packages/", dash.viewed())
    }

    @Test
    fun trialGatesDownloads() {
        val movie = Intent(app, MovieDetailsActivity::class.java).putExtra("STREAM_ID", "201").putExtra("STREAM_NAME", "Fast Road").putExtra("CONTAINER_EXTENSION", "mp4")
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // three days after the first launch the trial is over
        app.getSharedPreferences("HaqTrialPrefs", Context.MODE_PRIVATE).edit().putLong("first_launch_timestamp", System.currentTimeMillis() - 3 * 86400000L).commit()
        // The first launch was set 3 × 86400000 ms, that is 259200000 ms or three days, in the
        // past, so the dashboard reports the trial as over.
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("Trial Expired (Required Premium Access)", dash.text(R.id.tvTrialStatus))
        // On an expired trial the premium link leads to the support chat link.
        dash.findViewById<View>(R.id.tvGetPremium).performClick()
        assertTrue(dash.viewed().startsWith("https://api.whatsapp.com/send?phone="))
        // The details screen applies the trial gate on its own, so the gate is checked there too.
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, movie).setup().get()
        details.findViewById<View>(R.id.btnDownload).performClick()
        // A request count of 0 shows that the click never reached DownloadManager.
        assertEquals(0, dm.requestCount)
        assertEquals("Required Premium Access", ShadowToast.getTextOfLatestToast())
        assertTrue(details.viewed().startsWith("https://api.whatsapp.com/send?phone="))
    }

    @Test
    fun launchNotificationIsStoredAndAnnounced() {
        // The notification reaches the app as title and message extras on the launcher Intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("title", "Maintenance").putExtra("message", "Restart at 2am")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // MainActivity moves on to the next screen, and that Intent is reused below to build the
        // dashboard as the app would.
        val next = shadowOf(main).nextStartedActivity
        // The notification is stored asynchronously, so the stored list is read again until it
        // holds the new entry.
        assertTrue(waitFor { runBlocking { db.notificationDao().getAllNotifications().first() }.any { it.title == "Maintenance" && it.message == "Restart at 2am" } })

        val dash = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        // The dashboard announces the stored notification through TextToSpeech with one fixed
        // phrase.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(waitFor { tts.spokenTextList == listOf("New notification received") })

        // the notice marquee: the page is loaded from the feed's site and tells the app's bridge of a new message
        val web = shadowOf(dash.findViewById<WebView>(R.id.webview))
        // The marquee's HTML is loaded with the feed site as its base URL.
        assertEquals("https://stream-portal.example", web.lastLoadDataWithBaseURL.baseUrl)
        val bridge = web.getJavascriptInterface("Android")
        // The bridge method is found and called by reflection, as page script calling
        // Android.onNewNotification would reach it; isAccessible allows the call on a class that
        // is not public.
        bridge.javaClass.methods.first { it.name == "onNewNotification" }.apply { isAccessible = true }.invoke(bridge)
        // A second spoken phrase shows that the bridge call reached TextToSpeech.
        assertTrue(waitFor { tts.spokenTextList.size == 2 })
    }

    // The sync runs to 100%, the card stays a second, then goes with the toast
    private fun syncs(dash: Activity) {
        // Waits until the sync reaches 100% while the progress card is still shown.
        assertTrue(waitFor { dash.text(R.id.tvSyncPercentage) == "100%" })
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.cardSyncProgress).visibility)
        // idleFor moves only the looper's clock, so the delayed hide and its toast run without
        // waiting a real second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, dash.findViewById<View>(R.id.cardSyncProgress).visibility)
        assertEquals("Sync Completed Successfully!", ShadowToast.getTextOfLatestToast())
    }

    private fun Activity.text(id: Int) = window.decorView.text(id)
    /**
     * Both helpers throw when the id is absent, failing the test at the missing view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the next started activity, which must be a VIEW Intent, and returns its URL; each call
     * uses up one Intent.
     */
    private fun Activity.viewed(): String = shadowOf(this).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!!
    }

    // The subscription PopupMenu's list, in the window it adds
    private fun popupList(activity: Activity): ListView {
        // Searches depth-first for the first ListView under v.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The reversed list puts the newest window first, so the popup just added is searched
        // before older windows.
        return Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.reversed().firstNotNullOf { find(it) }
    }
}
