// Series (categories, grid, search, favourites, recently watched; details: seasons, episodes, play, download).
package com.belnoren.haqiptv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.CachedSeries
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import com.google.gson.JsonParser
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
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts from an emptied database. The series lock is checked both on the grid and
 * inside search, and episode parsing is called directly on the details screen.
 */
@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun seriesAreBrowsedPlayedAndDownloaded() {
        login()
        val series = Robolectric.buildActivity(SeriesActivity::class.java, Intent(app, SeriesActivity::class.java)).setup().get()
        val grid = series.findViewById<RecyclerView>(R.id.rvSeriesGrid)
        val cats = series.findViewById<RecyclerView>(R.id.rvCategories)
        // Series titles are expected in alphabetical order.
        assertTrue(waitFor { names(grid) == listOf("Harbor Police", "Office Days") })
        assertEquals(listOf("SERIES", "Favorites", "Watch Recent", "Comedy", "Crime"), names(cats, R.id.tvCategoryName))
        row(cats, "Crime").performClick()
        // Category filtering is checked right away, without waiting.
        assertEquals(listOf("Harbor Police"), names(grid))
        row(cats, "SERIES").performClick()
        series.findViewById<View>(R.id.btnSearchSeries).performClick()
        series.findViewById<EditText>(R.id.etSearchSeries).setText("office")
        assertEquals(listOf("Office Days"), names(grid))
        // Series favourites use the star button on the row, where movies use a long click.
        row(grid, "Office Days").findViewById<View>(R.id.btn_star_favorite).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Added to Favorites" })
        row(cats, "Favorites").performClick()
        assertTrue(waitFor { "Office Days" in names(grid) })

        row(grid, "Office Days").performClick()
        val detailIntent = shadowOf(series).nextStartedActivity
        val details = Robolectric.buildActivity(SeriesDetailActivity::class.java, detailIntent).setup().get()
        val spinner = details.findViewById<Spinner>(R.id.spinnerSeasons)
        val episodes = details.findViewById<RecyclerView>(R.id.rvEpisodes)
        // The spinner has one entry per season, and the first season's episodes are shown first.
        assertTrue(waitFor { spinner.adapter?.count == 2 && names(episodes, R.id.tvEpisodeTitle) == listOf("Pilot", "The Move") })
        // Choosing index 1 (the second season) swaps the episode list.
        spinner.setSelection(1)
        assertTrue(waitFor { names(episodes, R.id.tvEpisodeTitle) == listOf("New Boss", "Farewell") })
        // The play button names the first episode of the chosen season.
        assertEquals("Play - S2:E1", details.findViewById<TextView>(R.id.btnPlayFirst).text)
        assertEquals("Season 2 | Episode 2", row(episodes, "Farewell").findViewById<TextView>(R.id.tvEpisodeInfo).text)
        // A long click on an episode downloads it, using the series path with episode id 4022 and
        // its mkv extension.
        row(episodes, "Farewell").performLongClick()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals("$PROVIDER/series/demo/demo/4022.mkv", shadowOf(dm.getRequest(0)).uri.toString())
        row(episodes, "Farewell").performClick()
        // Requests are counted from here, so only the player's own fetch of the episode is
        // searched.
        val before = requestLog().size
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java, shadowOf(details).nextStartedActivity).setup()
        val item = player.get().findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!
        assertEquals("$PROVIDER/series/demo/demo/4022.mkv", item.localConfiguration!!.uri.toString())
        assertTrue(waitFor { requestLog().drop(before).any { "GET $PROVIDER/series/demo/demo/4022.mkv -> 200" in it } })
        // Pausing is expected to record the series, not the episode, under Watch Recent.
        player.pause()
        row(cats, "Watch Recent").performClick()
        assertTrue(waitFor { "Office Days" in names(grid) })
        player.stop().destroy()

        // an episode given by its id alone plays from the series path
        val byId = Intent(app, LivePlayerActivity::class.java).putExtra("STREAM_TYPE", "SERIES").putExtra("STREAM_ID", "4022").putExtra("MOVIE_EXTENSION", "mkv")
        val p = Robolectric.buildActivity(LivePlayerActivity::class.java, byId).setup()
        assertEquals("$PROVIDER/series/demo/demo/4022.mkv", p.get().findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        p.pause().stop().destroy()
    }

    /** With the series lock on, a search lists no adult-named series either. */
    @Test
    fun lockHoldsInSearch() {
        // A session is saved directly instead of calling login(); the IPTVUser arguments are
        // positional.
        SessionManager(app).saveUser(IPTVUser(1, "Home", "Xtream", "demo", "demo", PROVIDER))
        // Room refuses queries on the main thread by default, so the cache is seeded on IO. Both
        // titles share category "20", and only one has an adult-looking name.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).seriesDao().refreshCache(listOf(CachedSeries(1, "Office Days", null, "20"), CachedSeries(2, "XXX Office", null, "20"))) }
        ParentalLockManager(app).setSeriesLock(true)
        val series = Robolectric.buildActivity(SeriesActivity::class.java, Intent(app, SeriesActivity::class.java)).setup().get()
        val grid = series.findViewById<RecyclerView>(R.id.rvSeriesGrid)
        // With the lock on, the adult title is already missing from the first grid.
        assertTrue(waitFor { names(grid) == listOf("Office Days") })
        series.findViewById<EditText>(R.id.etSearchSeries).setText("office")
        // "office" matches both cached names, so the lock must still filter the search result.
        assertEquals(listOf("Office Days"), names(grid))
    }

    /** The provider's episodes: an object keyed by season gives the seasons, listed by number; an array or null gives none. */
    @Test
    fun episodesAreReadPerSeason() {
        SessionManager(app).saveUser(IPTVUser(1, "Home", "Xtream", "demo", "demo", PROVIDER))
        val intent = Intent(app, SeriesDetailActivity::class.java).putExtra("SERIES_ID", "999")
        val details = Robolectric.buildActivity(SeriesDetailActivity::class.java, intent).setup().get()
        // The season keys arrive out of order. Episode ids come as a string and as a number, and
        // one episode has no extension.
        val seasons = details.parseEpisodes(JsonParser.parseString(
            """{"10":[],"2":[{"id":"7","title":"B","container_extension":"mp4","season":2}],"1":[{"id":5,"title":"A","season":1}]}"""))
        details.setupSeasonsSpinner(seasons)
        val spinner = details.findViewById<Spinner>(R.id.spinnerSeasons)
        // Seasons are sorted numerically (1, 2, 10); a string sort would give 1, 10, 2. Season 10
        // is listed even though it has no episodes.
        assertEquals(listOf("Season 1", "Season 2", "Season 10"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(listOf("A"), seasons["1"]!!.map { it.title })
        // Only an object keyed by season yields seasons; an array and null both give an empty map.
        assertEquals(emptyMap<String, Any>(), details.parseEpisodes(JsonParser.parseString("[]")))
        assertEquals(emptyMap<String, Any>(), details.parseEpisodes(null))
    }
}

