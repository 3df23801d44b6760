// Movies (categories, grid, search, favourites, recently watched, details, play, download) and VodActivity.
package com.belnoren.haqiptv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.utils.ParentalLockManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts from an emptied database and calls login() before opening a screen. Later steps
 * depend on state left by earlier ones: favourites, recently watched rows, and the order of
 * DownloadManager requests.
 */
@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    /**
     * This is Robolectric's application context; every activity and system service in these tests
     * is built from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun moviesAreBrowsedPlayedAndDownloaded() {
        login()
        val movies = Robolectric.buildActivity(MoviesActivity::class.java, Intent(app, MoviesActivity::class.java)).setup().get()
        val grid = movies.findViewById<RecyclerView>(R.id.rvMoviesGrid)
        val cats = movies.findViewById<RecyclerView>(R.id.rvCategories)
        // The grid fills asynchronously, so the titles are awaited. This screen lists them
        // alphabetically, while VodActivity's grid in the second test keeps the provider's order.
        assertTrue(waitFor { names(grid) == listOf("Fast Road", "Late Show 18+", "Quiet Harbor") })
        // The fixed entries MOVIES, Favorites and Watch Recent come first, then the provider's
        // categories; a new provider category changes this expected list.
        assertEquals(listOf("MOVIES", "Favorites", "Watch Recent", "Action", "Adult 18+", "Drama"), names(cats, R.id.tvCategoryName))
        // Drama narrows the grid to one title. MOVIES is chosen again afterwards so that the
        // search runs over every title, not just Drama.
        row(cats, "Drama").performClick()
        assertTrue(waitFor { names(grid) == listOf("Quiet Harbor") })
        row(cats, "MOVIES").performClick()
        // The search field is revealed by its button. The lower-case query "road" is expected to
        // match "Fast Road" and nothing else.
        movies.findViewById<View>(R.id.btnSearchMovies).performClick()
        movies.findViewById<EditText>(R.id.etSearchMovies).setText("road")
        assertTrue(waitFor { names(grid) == listOf("Fast Road") })
        // A long click on a grid item toggles its favourite flag; the toast tells which way it
        // went.
        row(grid, "Fast Road").performLongClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Added to Favorites" })
        row(cats, "Favorites").performClick()
        assertTrue(waitFor { "Fast Road" in names(grid) })

        // Robolectric records started activities without launching them, so the details screen is
        // built by hand from the recorded intent.
        row(grid, "Fast Road").performClick()
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, shadowOf(movies).nextStartedActivity).setup().get()
        assertTrue(waitFor { details.findViewById<TextView>(R.id.tvDirector).text == "J. Doe" })
        // The first download request (index 0) points at the movie path, built from the account
        // segments, stream id 201 and its mp4 extension.
        details.findViewById<View>(R.id.btnDownload).performClick()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals("$PROVIDER/movie/demo/demo/201.mp4", shadowOf(dm.getRequest(0)).uri.toString())
        // The favourite button toggles the same flag the long click set, so here it removes the
        // title.
        details.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Removed from Favorites" })
        details.findViewById<View>(R.id.btnPlay).performClick()
        val play = shadowOf(details).nextStartedActivity
        // The log size is taken before the player starts, so the check below only looks at
        // requests made by this player.
        val before = requestLog().size
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java, play).setup()
        val exo = player.get().findViewById<PlayerView>(R.id.playerView).player!!
        // The player must stream the same URI the details screen downloaded.
        val url = exo.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals("$PROVIDER/movie/demo/demo/201.mp4", url)
        assertTrue(waitFor { requestLog().drop(before).any { "GET $PROVIDER/movie/demo/demo/201.mp4 -> 200" in it } })
        // the player's own download, and the position it stops at kept in Recently Watched
        player.get().findViewById<View>(R.id.btn_download_movie).performClick()
        // The player's download is the second request (index 1), after the details screen's, and
        // it uses the URL being played.
        assertEquals(url, shadowOf(dm.getRequest(1)).uri.toString())
        // The test seeks to 42 000 ms and then pauses. After the pause, exactly one VOD row with
        // that position is expected.
        exo.seekTo(42_000)
        player.pause()
        val recent = AppDatabase.getDatabase(app).recentlyWatchedDao()
        // The DAO's Flow is read off the main thread. singleOrNull makes a second row for the same
        // movie fail the check, just as an empty table would.
        assertTrue(waitFor { runBlocking(Dispatchers.IO) { recent.getRecentlyWatched("VOD").first() }.singleOrNull()?.lastPlayedPosition == 42_000L })
        row(cats, "Watch Recent").performClick()
        assertTrue(waitFor { "Fast Road" in names(grid) })
        // The delete button inside the Watch Recent row removes the entry, and the grid is
        // expected to drop it.
        row(grid, "Fast Road").findViewById<View>(R.id.btn_delete_recent).performClick()
        assertTrue(waitFor { "Fast Road" !in names(grid) })
        // The player is torn down so it does not keep playing once the test ends.
        player.stop().destroy()
    }

    @Test
    fun vodActivityListsTheProvidersMovies() {
        login()
        val before = requestLog().size
        val screen = Robolectric.buildActivity(VodActivity::class.java, Intent(app, VodActivity::class.java)).setup()
        val vod = screen.get()
        val grid = vod.findViewById<RecyclerView>(R.id.rvMoviesGrid)
        // Here the titles follow the provider's order, not alphabetical order as on
        // MoviesActivity.
        assertTrue(waitFor { names(grid, R.id.tvVodName) == listOf("Fast Road", "Quiet Harbor", "Late Show 18+") })
        // Only requests made after the screen opened are searched, so the stream list must have
        // been fetched by this activity.
        assertTrue(requestLog().drop(before).any { "action=get_vod_streams&username=demo" in it })
        ParentalLockManager(app).setMoviesLock(true)  // as Settings sets it: the grid hides the adult title too
        // The lock is only expected to take effect after a pause and resume; without them the
        // adult title would still be listed.
        screen.pause().resume()
        assertTrue(waitFor { names(grid, R.id.tvVodName) == listOf("Fast Road", "Quiet Harbor") })
        row(vod.findViewById(R.id.rvCategories), "Drama").performClick()
        // Category filtering here is checked straight away, without waiting.
        assertEquals(listOf("Quiet Harbor"), names(grid, R.id.tvVodName))
        row(grid, "Quiet Harbor").performClick()
        // The click starts MovieDetailsActivity, passing the stream id and container as string
        // extras ("202", "mkv").
        val details = shadowOf(vod).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(listOf("202", "mkv"), listOf(details.getStringExtra("STREAM_ID"), details.getStringExtra("CONTAINER_EXTENSION")))
    }
}

