/*
 * Browses locally cached TV series as a category list beside a five-column grid. Categories and
 * series are read from the sync manager's cache, and per-category counts are built into one map
 * that is handed to CategoryAdapter. Two database Flows keep the Favorites and Watch Recent
 * folders and their counts current. Every list that reaches the screen is passed through the same
 * parental-lock name filter. onCreate must set up views and adapters before loading or observing
 * anything, because those paths call updateCategoryUI and filterSeries, which use the lateinit
 * adapters.
 */
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.CategoryAdapter
import com.belnoren.haqiptv.adapters.SeriesAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.SeriesItem
import com.belnoren.haqiptv.data.remote.XtreamCategory
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class SeriesActivity : AppCompatActivity() {
    private val TAG = "HAQ_IPTV_SERIES"
    private val repository = IPTVRepository()

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvActiveCategory: TextView
    private lateinit var etSearchCategories: EditText
    private lateinit var etSearchSeries: EditText
    private lateinit var progressBar: ProgressBar

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var seriesAdapter: SeriesAdapter
    /**
     * A second grid adapter that also carries a delete callback. It is attached only while
     * RECENT_FOLDER is selected, by both filterSeries and filterSeriesBySearch.
     */
    private lateinit var seriesAdapterWithRecent: SeriesAdapter

    private var allCategories: List<XtreamCategory> = emptyList()
    private var allSeries: List<SeriesItem> = emptyList()
    private var favoriteSeries: List<SeriesItem> = emptyList()
    private var recentlyWatchedSeries: List<SeriesItem> = emptyList()
    /**
     * Keys are real category ids plus "-1", "FAV_FOLDER" and "RECENT_FOLDER". The map is changed
     * in place and never reassigned, because this same instance was given to CategoryAdapter.
     */
    private var channelCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * "-1" is the synthetic "SERIES" entry that shows every cached series, so the grid opens on
     * the full list.
     */
    private var selectedCategoryId: String = "-1"
    private var currentUser: IPTVUser? = null

    private lateinit var lockManager: ParentalLockManager

    internal lateinit var syncManager: IPTVSyncManager

    /**
     * Rebuilding categories and re-filtering here makes the current isSeriesLocked() state apply
     * again whenever the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        updateCategoryUI()
        filterSeries(selectedCategoryId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        val sessionManager = SessionManager(this)
        currentUser = sessionManager.getUser()
        syncManager = IPTVSyncManager(this)
        lockManager = ParentalLockManager(this)

        // The managers are created before this check, but the early return skips all view and
        // adapter setup when no user is stored.
        if (currentUser == null) {
            Log.e(TAG, "No session found")
            finish()
            return
        }

        // The order matters: adapters need the views, and the load and observer calls need both
        // the views and the adapters.
        initViews()
        setupAdapters()
        setupSearch()
        loadSeriesFromLocalCache()
        observeFavorites()
        observeRecentlyWatched()
    }

    /**
     * Collects favorites of type "SERIES" for as long as lifecycleScope lives. collectLatest drops
     * an unfinished update when a newer list arrives.
     */
    private fun observeFavorites() {
        val db = AppDatabase.getDatabase(this)
        val favoriteDao = db.favoriteDao()

        lifecycleScope.launch {
            favoriteDao.getFavoritesByType("SERIES").collectLatest { favorites ->
                favoriteSeries = favorites.map {
                    // Favorites are rebuilt as SeriesItem; a streamId that is not numeric gives a
                    // null seriesId.
                    SeriesItem(
                        seriesId = it.streamId.toIntOrNull(),
                        name = it.name,
                        cover = it.streamIcon,
                        categoryId = it.categoryId
                    )
                }

                // Update Favorites count
                channelCounts["FAV_FOLDER"] = favoriteSeries.size

                // Refreshes the category list so the new Favorites count is shown.
                updateCategoryUI()
                // The grid is reloaded only while the Favorites folder is on screen; other folders
                // keep their contents.
                if (selectedCategoryId == "FAV_FOLDER") {
                    filterSeries("FAV_FOLDER")
                }
            }
        }
    }

    /**
     * Follows the same pattern as observeFavorites, but for recently watched "SERIES" rows.
     */
    private fun observeRecentlyWatched() {
        val dao = AppDatabase.getDatabase(this).recentlyWatchedDao()
        lifecycleScope.launch {
            dao.getRecentlyWatched("SERIES").collectLatest { recentItems ->
                recentlyWatchedSeries = recentItems.map {
                    // A missing categoryId becomes "0", the same bucket calculateSeriesCounts uses
                    // for series with no category.
                    SeriesItem(
                        seriesId = it.streamId.toIntOrNull(),
                        name = it.title,
                        cover = it.logoUrl,
                        categoryId = it.categoryId ?: "0"
                    )
                }
                
                // Update Category Counts for RECENT_FOLDER
                channelCounts["RECENT_FOLDER"] = recentlyWatchedSeries.size
                
                updateCategoryUI()
                
                // Sync UI if currently viewing this folder
                if (selectedCategoryId == "RECENT_FOLDER") {
                    filterSeries("RECENT_FOLDER")
                }
            }
        }
    }

    /**
     * Deletes on the IO dispatcher, keyed by safeSeriesId as a string. The grid itself is not
     * changed here; it changes only if the recently watched Flow emits again.
     */
    private fun deleteRecentItem(item: SeriesItem) {
        val dao = AppDatabase.getDatabase(this).recentlyWatchedDao()
        lifecycleScope.launch(Dispatchers.IO) {
            dao.deleteById(item.safeSeriesId.toString())
        }
    }

    private fun initViews() {
        rvCategories = findViewById(R.id.rvCategories)
        rvSeries = findViewById(R.id.rvSeriesGrid)
        tvActiveCategory = findViewById(R.id.tvActiveCategory)
        etSearchCategories = findViewById(R.id.etSearchCategories)
        etSearchSeries = findViewById(R.id.etSearchSeries)
        progressBar = findViewById(R.id.progressBar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Hiding the search box also clears it, and the series TextWatcher then restores the
        // unsearched list for the selected category.
        findViewById<View>(R.id.btnSearchSeries).setOnClickListener {
            if (etSearchSeries.visibility == View.VISIBLE) {
                etSearchSeries.visibility = View.GONE
                etSearchSeries.setText("")
            } else {
                etSearchSeries.visibility = View.VISIBLE
                etSearchSeries.requestFocus()
            }
        }
    }

    private fun setupAdapters() {
        // Setup Categories
        rvCategories.layoutManager = LinearLayoutManager(this)
        // selectedCategoryId is set before the search text is cleared, so the TextWatcher fired by
        // setText("") already filters the new category before filterSeries runs.
        categoryAdapter = CategoryAdapter(emptyList(), channelCounts, "series") { category ->
            selectedCategoryId = category.categoryId
            tvActiveCategory.text = category.categoryName
            etSearchSeries.setText("")
            etSearchSeries.visibility = View.GONE
            filterSeries(selectedCategoryId)
        }
        rvCategories.adapter = categoryAdapter

        // Setup Series Grid
        rvSeries.layoutManager = GridLayoutManager(this, 5)

        seriesAdapter = SeriesAdapter(emptyList()) { series ->
            openSeries(series)
        }

        // The first lambda is the delete action (deleteRecentItem); the trailing lambda opens the
        // series.
        seriesAdapterWithRecent = SeriesAdapter(emptyList(), { series ->
            deleteRecentItem(series)
        }) { series ->
            openSeries(series)
        }

        rvSeries.adapter = seriesAdapter
    }

    private fun loadSeriesFromLocalCache() {
        // Runs on Main so the progress bar and adapters can be touched directly; only the category
        // read is moved to IO.
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.VISIBLE

            try {
                // Fetch categories content off main thread
                val cachedCats = withContext(Dispatchers.IO) {
                    syncManager.getCategoriesFromCache("SERIES")
                }
                val cachedEntities = syncManager.getSeriesFromCache()

                // If loading throws, allSeries and allCategories stay empty and the error is only
                // logged; the finally block still hides the progress bar.
                allSeries = cachedEntities.map { it.toSeriesItem() }
                allCategories = cachedCats.map { it.toXtreamCategory() }

                // Counts are computed before the category list is rebuilt, so the new entries
                // display current totals.
                calculateSeriesCounts()
                updateCategoryUI()
                filterSeries(selectedCategoryId)

            } catch (e: Exception) {
                Log.e(TAG, "Series cache load failed", e)
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun calculateSeriesCounts() {
        // Clearing also drops the FAV_FOLDER and RECENT_FOLDER counts, so they are written back
        // below.
        channelCounts.clear()
        // For example, series with categoryIds "5", "5" and null give {"5": 2, "0": 1, "-1": 3},
        // and then the two folder sizes are added.
        for (series in allSeries) {
            val catId = series.categoryId ?: "0"
            channelCounts[catId] = (channelCounts[catId] ?: 0) + 1
        }
        channelCounts["-1"] = allSeries.size
        channelCounts["FAV_FOLDER"] = favoriteSeries.size
        channelCounts["RECENT_FOLDER"] = recentlyWatchedSeries.size
    }

    /**
     * Builds the list with the three fixed entries first, then the cached categories. While the
     * series lock is on, any category whose name contains "xxx", "18+" or "adult" is left out. The
     * text in etSearchCategories is not applied here.
     */
    internal fun updateCategoryUI() {
        val finalCategories = mutableListOf(
            XtreamCategory(categoryId = "-1", categoryName = "SERIES")
        )
        finalCategories.add(XtreamCategory(categoryId = "FAV_FOLDER", categoryName = "Favorites"))
        finalCategories.add(XtreamCategory(categoryId = "RECENT_FOLDER", categoryName = "Watch Recent"))

        val filteredFromCache = if (lockManager.isSeriesLocked()) {
            allCategories.filter { cat ->
                val name = cat.categoryName.lowercase().trim()
                !(name.contains("xxx") || name.contains("18+") || name.contains("adult") || name.contains("for adult"))
            }
        } else {
            allCategories
        }
        finalCategories.addAll(filteredFromCache)
        categoryAdapter.updateCategories(finalCategories)
    }

    /**
     * Chooses and attaches the adapter for the folder before filling it. For example, categoryId
     * "7" shows the series whose categoryId is "7", minus lock-filtered names. A series with a
     * null name passes the lock filter as an empty string. Search text is not applied here.
     */
    internal fun filterSeries(categoryId: String) {
        val adapter = if (categoryId == "RECENT_FOLDER") seriesAdapterWithRecent else seriesAdapter
        rvSeries.adapter = adapter

        // The recent folder returns early so its items are never filtered by category.
        if (categoryId == "RECENT_FOLDER") {
            var filteredRecent = recentlyWatchedSeries
            if (lockManager.isSeriesLocked()) {
                filteredRecent = filteredRecent.filter { series ->
                    val name = (series.name ?: "").lowercase().trim()
                    !(name.contains("xxx") || name.contains("18+") || name.contains("adult") || name.contains("for adult"))
                }
            }
            adapter.updateSeries(filteredRecent)
            return
        }

        var filtered = when (categoryId) {
            "-1" -> allSeries
            "FAV_FOLDER" -> favoriteSeries
            else -> allSeries.filter { it.categoryId == categoryId }
        }

        if (lockManager.isSeriesLocked()) {
            filtered = filtered.filter { series ->
                val name = (series.name ?: "").lowercase().trim()
                !(name.contains("xxx") || name.contains("18+") || name.contains("adult") || name.contains("for adult"))
            }
        }
        adapter.updateSeries(filtered)
    }

    private fun setupSearch() {
        // An empty query matches every category, because contains("") is true. The three fixed
        // entries are always added back in front, whatever the query.
        etSearchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().lowercase()
                var filtered = allCategories.filter {
                    it.categoryName.lowercase().contains(query)
                }

                if (lockManager.isSeriesLocked()) {
                    filtered = filtered.filter { cat ->
                        val name = cat.categoryName.lowercase().trim()
                        !(name.contains("xxx") || name.contains("18+") || name.contains("adult") || name.contains("for adult"))
                    }
                }

                val finalCats = mutableListOf<XtreamCategory>(
                    XtreamCategory(categoryId = "-1", categoryName = "SERIES"),
                    XtreamCategory(categoryId = "FAV_FOLDER", categoryName = "Favorites"),
                    XtreamCategory(categoryId = "RECENT_FOLDER", categoryName = "Watch Recent")
                )
                finalCats.addAll(filtered)
                categoryAdapter.updateCategories(finalCats)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Each keystroke re-filters the grid from the full source of the selected category, not
        // from what is currently shown.
        etSearchSeries.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterSeriesBySearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Unlike filterSeries, this does not change rvSeries.adapter; it relies on filterSeries having
     * already attached the adapter that matches selectedCategoryId. When the query is not empty,
     * items with a null name never match, and matching ignores case, so "LOST" finds "The Lost
     * Room".
     */
    private fun filterSeriesBySearch(query: String) {
        // Step 1: Get current category-specific source
        val sourceSeries = when (selectedCategoryId) {
            "RECENT_FOLDER" -> recentlyWatchedSeries
            "-1" -> allSeries
            "FAV_FOLDER" -> favoriteSeries
            else -> allSeries.filter { it.categoryId == selectedCategoryId }
        }

        // Step 2: Apply search string filter
        var filtered = sourceSeries
        if (query.isNotEmpty()) {
            val searchQuery = query.lowercase()
            filtered = filtered.filter { it.name?.lowercase()?.contains(searchQuery) == true }
        }
        if (lockManager.isSeriesLocked()) {
            filtered = filtered.filter { series ->
                val name = (series.name ?: "").lowercase().trim()
                !(name.contains("xxx") || name.contains("18+") || name.contains("adult") || name.contains("for adult"))
            }
        }

        // Step 3: Submit to adapter
        val adapter = if (selectedCategoryId == "RECENT_FOLDER") seriesAdapterWithRecent else seriesAdapter
        adapter.updateSeries(filtered)
    }

    private fun openSeries(series: SeriesItem) {
        // Users whose loginType is "M3U" and whose item has a stream URL go straight to
        // full-screen playback; everyone else goes to the detail screen.
        if (currentUser?.loginType == "M3U" && !series.streamUrl.isNullOrEmpty()) {
            val intent = Intent(this@SeriesActivity, LivePlayerActivity::class.java).apply {
                putExtra("STREAM_TYPE", "SERIES")
                putExtra("STREAM_URL", series.streamUrl)
                putExtra("STREAM_NAME", series.name)
                putExtra("STREAM_ID", series.safeSeriesId.toString())
                putExtra("STREAM_ICON", series.cover)
                putExtra("CATEGORY_ID", series.categoryId)
                putExtra("CATEGORY_NAME", "HAQ IPTV SERIES")
                putExtra("FULLSCREEN", true)
            }
            startActivity(intent)
            return
        }

        // Navigate to the series detail view
        val intent = Intent(this@SeriesActivity, SeriesDetailActivity::class.java).apply {
            // The id is passed as safeSeriesId converted to a string, the same form used for
            // STREAM_ID in the M3U branch and for deleting recent rows.
            putExtra("SERIES_ID", series.safeSeriesId.toString())
            putExtra("SERIES_NAME", series.name)
            putExtra("SERIES_COVER", series.cover)
            putExtra("CATEGORY_ID", series.categoryId)
        }
        startActivity(intent)
    }
}
