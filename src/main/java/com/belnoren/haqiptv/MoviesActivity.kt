/*
 * Shows a two-pane movie browser: a category list on one side and a five-column movie grid on the
 * other, both filled from the local sync cache and from favorites and recently-watched tables.
 * onCreate builds views and adapters, then starts one cache load and two database observers in
 * lifecycleScope; all three finish in any order and each updates the shared lists, the
 * channelCounts map and the adapters. Every path that fills a list reapplies the parental-lock
 * name filter, so lock changes take effect on resume, category selection or typing. Long-pressing
 * a movie toggles its favorite row.
 */
package com.belnoren.haqiptv

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.CategoryAdapter
import com.belnoren.haqiptv.adapters.MovieAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.MovieItem
import com.belnoren.haqiptv.data.remote.XtreamCategory
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class MoviesActivity : AppCompatActivity() {

    private val TAG = "HAQ_IPTV_MOVIES"
    private val repository = IPTVRepository()
    private var currentUser: IPTVUser? = null
    /**
     * Assigned in onCreate before the null-user check, so it exists even when the activity
     * finishes at once.
     */
    lateinit var syncManager: IPTVSyncManager
    
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var progressBar: ProgressBar

    private lateinit var etSearchCategories: EditText
    private lateinit var etSearchMovies: EditText
    private lateinit var tvActiveCategory: TextView
    private lateinit var lockManager: ParentalLockManager
    
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var movieAdapter: MovieAdapter
    private lateinit var movieAdapterWithRecent: MovieAdapter
    
    /**
     * Each of these lists is replaced as a whole, never edited in place, so the filters below can
     * read a snapshot without copying.
     */
    private var allCategories = listOf<XtreamCategory>()
    private var allMovies = listOf<MovieItem>()
    internal var favoriteMovies = listOf<MovieItem>()
    internal var recentlyWatchedMovies = listOf<MovieItem>()
    
    /**
     * Passed by reference to CategoryAdapter, so counts written here show the next time the
     * adapter rebinds; keys are category ids plus "-1", "FAV_FOLDER" and "RECENT_FOLDER".
     */
    internal val channelCounts = mutableMapOf<String, Int>()
    /**
     * "-1" is the all-movies entry, so the first filter shows the whole cache.
     */
    internal var selectedCategoryId = "-1"

    /**
     * Runs before the async cache load has finished on first start, so the grid may be empty until
     * loadMoviesFromLocalCache refills it.
     */
    override fun onResume() {
        super.onResume()
        updateCategoryUI() // Re-check unlock status
        filterMoviesByCategory(selectedCategoryId) // Re-filter movies
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        currentUser = SessionManager(this).getUser()
        syncManager = IPTVSyncManager(this)
        lockManager = ParentalLockManager(this)
        
        // Returning here keeps initViews and the observers from running without a session user.
        if (currentUser == null) {
            finish()
            return
        }

        initViews()
        setupAdapters()
        setupSearch()
        
        // These three coroutines run concurrently; calculateMovieCounts rewrites the folder counts
        // from the current lists, so a cache load that finishes after an observer does not lose
        // them.
        loadMoviesFromLocalCache()
        observeFavorites()
        observeRecentlyWatched()
    }

    private fun observeRecentlyWatched() {
        val recentDao = AppDatabase.getDatabase(this).recentlyWatchedDao()
        lifecycleScope.launch {
            // Each emission replaces the whole recent list; collectLatest cancels a still-running
            // block when a newer list arrives.
            recentDao.getRecentlyWatched("VOD").collectLatest { list ->
                recentlyWatchedMovies = list.map { 
                    MovieItem(
                        streamId = it.streamId,
                        name = it.title,
                        streamIcon = it.logoUrl,
                        categoryId = it.categoryId ?: "0"
                    )
                }
                channelCounts["RECENT_FOLDER"] = recentlyWatchedMovies.size
                updateCategoryUI()
                // Only refilter when the recent folder is on screen, so an update does not replace
                // the grid of another category.
                if (selectedCategoryId == "RECENT_FOLDER") {
                    filterMoviesByCategory("RECENT_FOLDER")
                }
            }
        }
    }

    /**
     * No UI update happens here; the grid changes only when observeRecentlyWatched receives the
     * next list from the DAO.
     */
    private fun deleteRecentItem(item: MovieItem) {
        val recentDao = AppDatabase.getDatabase(this).recentlyWatchedDao()
        lifecycleScope.launch(Dispatchers.IO) {
            recentDao.deleteById(item.safeStreamId.toString())
        }
    }

    private fun initViews() {
        rvCategories = findViewById(R.id.rvCategories)
        rvMovies = findViewById(R.id.rvMoviesGrid)
        tvActiveCategory = findViewById(R.id.tvActiveCategory)
        etSearchCategories = findViewById(R.id.etSearchCategories)
        etSearchMovies = findViewById(R.id.etSearchMovies)
        progressBar = findViewById(R.id.progressBar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // Clearing the text fires the movie search watcher with an empty query, which restores the
        // unsearched list of the selected category.
        findViewById<View>(R.id.btnSearchMovies).setOnClickListener {
            if (etSearchMovies.visibility == View.VISIBLE) {
                etSearchMovies.visibility = View.GONE
                etSearchMovies.setText("")
            } else {
                etSearchMovies.visibility = View.VISIBLE
                etSearchMovies.requestFocus()
            }
        }
    }

    private fun setupAdapters() {
        // Five columns per grid row.
        rvMovies.layoutManager = GridLayoutManager(this, 5)
        rvCategories.layoutManager = LinearLayoutManager(this)

        categoryAdapter = CategoryAdapter(emptyList(), channelCounts, "movie") { category ->
            selectedCategoryId = category.categoryId
            tvActiveCategory.text = category.categoryName
            etSearchMovies.setText("")
            etSearchMovies.visibility = View.GONE
            // Still needed after the search watcher runs, because only filterMoviesByCategory
            // swaps rvMovies between the two adapters.
            filterMoviesByCategory(category.categoryId)
        }
        rvCategories.adapter = categoryAdapter

        movieAdapter = MovieAdapter(
            this,
            emptyList(),
            onMovieClick = { _, _ -> },
            onMovieLongClick = { movie -> toggleFavorite(movie) }
        )
        // This second adapter is the only one given onDeleteClick, and it is shown only for
        // RECENT_FOLDER.
        movieAdapterWithRecent = MovieAdapter(
            this,
            emptyList(),
            onMovieClick = { _, _ -> },
            onMovieLongClick = { movie -> toggleFavorite(movie) },
            onDeleteClick = { movie -> deleteRecentItem(movie) }
        )
        // The plain adapter is shown first; filterMoviesByCategory swaps in the other one only for
        // RECENT_FOLDER.
        rvMovies.adapter = movieAdapter
    }

    private fun observeFavorites() {
        val favoriteDao = AppDatabase.getDatabase(this).favoriteDao()
        lifecycleScope.launch {
            favoriteDao.getFavoritesByType("VOD").collectLatest { favorites ->
                favoriteMovies = favorites.map { 
                    MovieItem(
                        streamId = it.streamId,
                        name = it.name,
                        streamIcon = it.streamIcon,
                        categoryId = it.categoryId
                    )
                }
                // Kept in step with the list so the Favorites entry shows the current total
                // without a full recount.
                channelCounts["FAV_FOLDER"] = favoriteMovies.size
                updateCategoryUI()
                if (selectedCategoryId == "FAV_FOLDER") {
                    filterMoviesByCategory("FAV_FOLDER")
                }
            }
        }
    }

    private fun loadMoviesFromLocalCache() {
        // Views are touched on Main; only the category read is moved to IO, and getMoviesFromCache
        // is called without switching dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.VISIBLE
            try {
                val cachedCats = withContext(Dispatchers.IO) {
                    syncManager.getCategoriesFromCache("VOD")
                }
                val cachedEntities = syncManager.getMoviesFromCache()
                allMovies = cachedEntities.map { it.toMovieItem() }
                allCategories = cachedCats.map { it.toXtreamCategory() }
                
                // Counts are rebuilt before the category list is pushed, so the adapter shows
                // fresh numbers.
                calculateMovieCounts()
                updateCategoryUI()
                filterMoviesByCategory(selectedCategoryId)
            } catch (e: Exception) {
                Log.e(TAG, "Movie cache load failed", e)
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Example: movies in categories "5", "5" and null give {"5": 2, "0": 1, "-1": 3}, then the two
     * folder counts from their current lists.
     */
    private fun calculateMovieCounts() {
        channelCounts.clear()
        allMovies.forEach {
            val catId = it.categoryId ?: "0"
            channelCounts[catId] = (channelCounts[catId] ?: 0) + 1
        }
        channelCounts["-1"] = allMovies.size
        channelCounts["FAV_FOLDER"] = favoriteMovies.size
        channelCounts["RECENT_FOLDER"] = recentlyWatchedMovies.size
    }

    /**
     * Builds the list as three fixed entries followed by the cached categories; when locked,
     * categories whose lowercased name contains any listed token are dropped, e.g. "Adult Cinema"
     * becomes "adult cinema" and is hidden.
     */
    internal fun updateCategoryUI() {
        val allLabel = "MOVIES"
        val finalCategories = mutableListOf(
            XtreamCategory(categoryId = "-1", categoryName = allLabel),
            XtreamCategory(categoryId = "FAV_FOLDER", categoryName = "Favorites"),
            XtreamCategory(categoryId = "RECENT_FOLDER", categoryName = "Watch Recent")
        )
        
        var filteredFromCache = if (lockManager.isMoviesLocked()) {
            allCategories.filter { category ->
                val catName = category.categoryName.lowercase().trim()
                !catName.contains("xxx") && !catName.contains("18+") && !catName.contains("adult") && !catName.contains("for adult")
            }
        } else {
            allCategories
        }
        
        finalCategories.addAll(filteredFromCache)
        categoryAdapter.updateCategories(finalCategories)
    }

    /**
     * Chooses the list source by id, then, when locked, drops movies whose lowercased name holds a
     * listed token; a null name counts as empty and is kept.
     */
    internal fun filterMoviesByCategory(categoryId: String) {
        if (categoryId == "RECENT_FOLDER") {
            rvMovies.adapter = movieAdapterWithRecent
            var filteredRecent = recentlyWatchedMovies
            if (lockManager.isMoviesLocked()) {
                filteredRecent = filteredRecent.filter { movie ->
                    val name = (movie.name ?: "").lowercase().trim()
                    !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
                }
            }
            movieAdapterWithRecent.updateList(filteredRecent)
        } else {
            rvMovies.adapter = movieAdapter
            var filtered = if (categoryId == "-1") {
                allMovies
            } else if (categoryId == "FAV_FOLDER") {
                favoriteMovies
            } else {
                // Exact string match on categoryId against the selected id.
                allMovies.filter { it.categoryId == categoryId }
            }
            
            if (lockManager.isMoviesLocked()) {
                filtered = filtered.filter { movie ->
                    val name = (movie.name ?: "").lowercase().trim()
                    !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
                }
            }
            
            movieAdapter.updateList(filtered)
        }
    }

    /**
     * The category watcher rebuilds the list from allCategories on every keystroke; its fixed
     * entries come in a different order, with "All Movies" as the label for "-1".
     */
    private fun setupSearch() {
        etSearchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().lowercase()
                // An empty query matches every name, since contains("") is true, so clearing the
                // box shows all categories again.
                var filteredCats = allCategories.filter { it.categoryName.lowercase().contains(query) }
                
                if (lockManager.isMoviesLocked()) {
                    filteredCats = filteredCats.filter { category ->
                        val catName = category.categoryName.lowercase().trim()
                        !catName.contains("xxx") && !catName.contains("18+") && !catName.contains("adult") && !catName.contains("for adult")
                    }
                }
                
                val finalCats = mutableListOf(
                    XtreamCategory(categoryId = "FAV_FOLDER", categoryName = "Favorites"),
                    XtreamCategory(categoryId = "RECENT_FOLDER", categoryName = "Watch Recent"),
                    XtreamCategory(categoryId = "-1", categoryName = "All Movies")
                )
                finalCats.addAll(filteredCats)
                categoryAdapter.updateCategories(finalCats)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etSearchMovies.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterMoviesBySearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Applies the same source choice as filterMoviesByCategory, then the query, then the lock
     * filter; it never swaps rvMovies.adapter and relies on the adapter already set for the
     * selected category.
     */
    private fun filterMoviesBySearch(query: String) {
        var list = when(selectedCategoryId) {
            "RECENT_FOLDER" -> recentlyWatchedMovies
            "-1" -> allMovies
            "FAV_FOLDER" -> favoriteMovies
            else -> allMovies.filter { it.categoryId == selectedCategoryId }
        }
        if (query.isNotEmpty()) {
            // Case-insensitive substring match; for example "star" keeps "The Star"; movies with a
            // null name are dropped whenever the query is non-empty.
            list = list.filter { it.name?.lowercase()?.contains(query.lowercase()) == true }
        }
        if (lockManager.isMoviesLocked()) {
            list = list.filter { movie ->
                val name = (movie.name ?: "").lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        }
        
        // Pushes to whichever adapter filterMoviesByCategory attached for this category.
        if (selectedCategoryId == "RECENT_FOLDER") {
            movieAdapterWithRecent.updateList(list)
        } else {
            movieAdapter.updateList(list)
        }
    }

    /**
     * Reads the current favorite state on IO and either inserts or removes the row; the favorites
     * grid refreshes only through observeFavorites, and the Toasts switch to Main because they
     * touch the UI.
     */
    fun toggleFavorite(item: MovieItem) {
        lifecycleScope.launch(Dispatchers.IO) {
            val favDao = AppDatabase.getDatabase(this@MoviesActivity).favoriteDao()
            val streamIdStr = item.safeStreamId.toString()
            val isFav = favDao.isFavorite(streamIdStr, "VOD")
            // Built the same way for both branches, keyed by the stringified safeStreamId under
            // type "VOD".
            val favItem = FavoriteItem(streamIdStr, item.name, item.streamIcon, "VOD", item.categoryId)
            
            if (!isFav) {
                favDao.addFavorite(favItem)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MoviesActivity, "Added to Favorites", Toast.LENGTH_SHORT).show()
                }
            } else {
                favDao.removeFavorite(favItem)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MoviesActivity, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
