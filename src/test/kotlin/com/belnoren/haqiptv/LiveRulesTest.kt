// Rules live TV rests on: the parental lock's filtering and PIN, the catch-up URL and archive duration.
package com.belnoren.haqiptv

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.CachedCategory
import com.belnoren.haqiptv.data.local.CachedChannel
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.EpgProgram
import com.belnoren.haqiptv.utils.CatchUpUrlBuilder
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    /**
     * Each test method runs on its own instance of this class, so the application and the user
     * below are built afresh for every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The serverUrl ends in a slash, yet parentalPin expects "$PROVIDER/live/demo/demo/104.ts"
     * with a single slash, so the player's URL building must not double the separator.
     */
    private val user = IPTVUser(id = 1, profileName = "Home", loginType = "Xtream", username = "demo", password = "demo", serverUrl = "$PROVIDER/")

    /**
     * Runs before every test: the database is wiped first so rows from an earlier test cannot
     * reach the lists, then this user becomes the session every activity reads.
     */
    @Before
    fun session() { clearDatabase(); SessionManager(app).saveUser(user) }

    /** The lock hides categories and channels whose names carry an adult keyword, in the lists and in both searches. */
    @Test
    fun lockHidesAdultNames() {
        // The cache rows are written on the IO dispatcher and the call blocks until they are
        // stored, so LiveTvActivity sees them as soon as it loads.
        runBlocking(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(app)
            // Only "News" is meant to survive the lock; the other three names each carry something
            // the lock treats as adult, in different forms and cases.
            db.categoryDao().refreshCategories(listOf(CachedCategory("1", "News", "LIVE"), CachedCategory("2", "XXX Night", "LIVE"),
                CachedCategory("3", "For Adults", "LIVE"), CachedCategory("4", "Kids 18+", "LIVE")), "LIVE")
            // Both channels sit in category "1" (News), so only the channel's own name, "Adult
            // Late", decides whether it is hidden.
            db.liveStreamDao().refreshCache(listOf(CachedChannel(1, "News 24", null, "1", null), CachedChannel(2, "Adult Late", null, "1", null)))
        }
        // The lock is switched on before the activity is built, so the first load is already
        // filtered.
        ParentalLockManager(app).setChannelsLock(true)
        val live = Robolectric.buildActivity(LiveTvActivity::class.java, Intent(app, LiveTvActivity::class.java)).setup().get()
        val cats = live.findViewById<RecyclerView>(R.id.rvCategories)
        // Reads the text of the TextView with the given id from each row that rows() returns, in
        // row order.
        fun names(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }
        // Channels load asynchronously, so the test polls until the grid holds exactly the one
        // safe channel.
        assertTrue(waitFor { names(live.findViewById(R.id.rvChannelsGrid), R.id.tvChannelName) == listOf("News 24") })
        // The two built-in rows come first, and the three adult categories are gone from the list.
        assertEquals(listOf("All Channels", "Favorites", "News"), names(cats, R.id.tvCategoryName))
        live.findViewById<TextView>(R.id.etSearchCategories).text = "n"
        // With the query "n", "XXX Night" matches the text but stays hidden. "Favorites" has no
        // "n" yet is still listed, first.
        assertEquals(listOf("Favorites", "All Channels", "News"), names(cats, R.id.tvCategoryName))
        live.findViewById<TextView>(R.id.etSearchChannels).text = "late"
        // "late" matches only "Adult Late", which the lock hides, so the channel search comes back
        // empty rather than showing it.
        assertEquals(emptyList<String>(), names(live.findViewById(R.id.rvChannelsGrid), R.id.tvChannelName))
    }

    /** Locked adult content asks for the PIN: a wrong one blocks it and closes the player, the right one plays it. */
    @Test
    fun parentalPin() {
        // apply turns the lock on and still returns the manager, which is used later to change the
        // PIN.
        val lock = ParentalLockManager(app).apply { setChannelsLock(true) }
        // The channel name carries "18+", which is what makes the player ask for the PIN before it
        // plays anything.
        fun open() = Robolectric.buildActivity(LivePlayerActivity::class.java, Intent(app, LivePlayerActivity::class.java)
            .putExtra("STREAM_TYPE", "LIVE").putExtra("STREAM_ID", 104).putExtra("CHANNEL_NAME", "Night Lounge 18+")
            .putExtra("CATEGORY_ID", "-1").putExtra("CATEGORY_NAME", "HAQ IPTV LIVE TV")).setup().get()
        // The !! fails the test at once if the PlayerView was never given a player.
        fun player(p: LivePlayerActivity) = p.findViewById<PlayerView>(R.id.playerView).player!!
        // Types a PIN into the latest dialog and confirms it. Idling the main looper runs the work
        // the click posts, such as the toast and finish(), before any assertion.
        fun answer(pin: String) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's EditText is found by walking its view tree, so this works whatever id
            // or layout the PIN field has.
            editText(dialog.window!!.decorView)!!.setText(pin)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val blocked = open()
        // Until a PIN is accepted, no media item is loaded into the player.
        assertNull(player(blocked).currentMediaItem)
        // Any PIN that differs from the stored one counts as wrong.
        answer("0001")
        assertEquals("Wrong PIN! Stream Blocked.", ShadowToast.getTextOfLatestToast())
        // A wrong PIN finishes the player activity as well as showing the toast.
        assertTrue(blocked.isFinishing)

        lock.changePassword("2468")  // as Settings changes it
        // A fresh player activity asks for the PIN again. The PIN set through changePassword is
        // the one it checks.
        val unlocked = open()
        answer("2468")
        assertEquals("$PROVIDER/live/demo/demo/104.ts", player(unlocked).currentMediaItem?.localConfiguration?.uri.toString())
    }

    /** The timeshift URL: duration in minutes, start as yyyy-MM-dd:HH-mm; a programme without an end lasts an hour, one without a start gives no URL. */
    @Test
    fun catchUpUrl() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is saved here
        // and put back in finally, leaving later tests unaffected.
        val zone = TimeZone.getDefault()
        // The start segment is formatted in the default zone, so pinning UTC makes the expected
        // strings fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // The last two arguments are a start in epoch seconds and a duration of 90 minutes.
            // The URL therefore carries "/90/", then the start formatted as yyyy-MM-dd:HH-mm in
            // UTC, then the stream id with ".ts".
            assertEquals("$PROVIDER/timeshift/demo/demo/90/2023-11-14:22-13/101.ts", CatchUpUrlBuilder.buildXtreamUrl(user, "101", 1_700_000_000, 90))
            // Only STREAM_ID is passed, because playArchive below is called directly instead of
            // through the activity's lists.
            val cu = Robolectric.buildActivity(CatchUpActivity::class.java, Intent(app, CatchUpActivity::class.java).putExtra("STREAM_ID", "101")).setup().get()
            // This programme has a start but no end, so the duration falls back to 60 minutes. The
            // start is the same as on the line above, so the start segment matches.
            cu.playArchive(EpgProgram(title = "Tm8gZW5k", startTimestamp = 1_700_000_000.0))
            // nextStartedActivity removes the intent from the queue, so the null check further
            // down sees only what the second call starts.
            val play = shadowOf(cu).nextStartedActivity
            assertEquals("$PROVIDER/timeshift/demo/demo/60/2023-11-14:22-13/101.ts", play.getStringExtra("STREAM_URL"))
            assertEquals("No end", play.getStringExtra("STREAM_NAME"))
            // This programme has an end but no start, so no URL can be built and nothing is
            // started.
            cu.playArchive(EpgProgram(title = "Tm8gc3RhcnQ=", endTimestamp = "1700000000"))
            assertNull(shadowOf(cu).nextStartedActivity)
        } finally {
            // The zone is restored even when an assertion above fails.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first
     * EditText found among its children in order, or null if there is none.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

}
