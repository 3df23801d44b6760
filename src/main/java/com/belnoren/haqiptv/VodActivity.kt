/*
 * Shows a movie catalogue for the logged-in user as a category list beside a five-column poster
 * grid, and opens a details screen for a tapped movie. onCreate reads the session, wires views and
 * adapters, then starts a background fetch of categories and streams. processFetchedData stores
 * both lists, rebuilds per-category counts, prepends a synthetic "-1" ALL MOVIES category and
 * resets the grid to all movies. Category taps, the search box and onResume all work from the
 * cached allCategories and allMovies. When ParentalLockManager reports movies locked, categories
 * and titles whose lowercased names contain adult markers are hidden at each of these points.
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.CategoryAdapter
import com.belnoren.haqiptv.adapters.VodAdapter
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.MovieItem
import com.belnoren.haqiptv.data.remote.XtreamCategory
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class VodActivity : AppCompatActivity() {

    private val TAG = "HAQ_IPTV_VOD"
    private val repository = IPTVRepository()

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var vodAdapter: VodAdapter

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var etSearchCategories: EditText

    /**
     * These hold the unfiltered lists as fetched. Lock and search filtering apply only to what
     * goes to the adapters, so these stay complete for later refilters.
     */
    private var allCategories = emptyList<XtreamCategory>()
    private var allMovies = emptyList<MovieItem>()
    /**
     * This map is filled in place and never reassigned, so the instance passed to CategoryAdapter
     * in setupAdapters is the same one processFetchedData refills.
     */
    private val channelCounts = mutableMapOf<String, Int>()

    private lateinit var tvActiveCategory: TextView
    lateinit var progressBar: ProgressBar
    private lateinit var lockManager: ParentalLockManager
    var currentUser: IPTVUser? = null

    override fun onResume() {
        super.onResume()
        // ⚡ Instantly refresh UI from memory when returning to this screen
        if (allCategories.isNotEmpty()) {
            // This is skipped on first launch, when nothing has been fetched yet. On return,
            // rerunning with the cached lists re-reads the lock state and resets the grid to all
            // movies without a network call.
            lifecycleScope.launch(Dispatchers.Main) {
                processFetchedData(allCategories, allMovies)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        currentUser = SessionManager(this).getUser()
        lockManager = ParentalLockManager(this)

        // Every later fetch uses currentUser!!, so no fetch may start without a session.
        if (currentUser == null) {
            Log.e(TAG, "No session found, finishing activity")
            finish()
            return
        }

        initViews()
        setupAdapters()
        setupSearch()
        fetchDataWithRetry()
    }

    private fun initViews() {
        rvCategories = findViewById(R.id.rvCategories)
        rvMovies = findViewById(R.id.rvMoviesGrid)
        tvActiveCategory = findViewById(R.id.tvActiveCategory)
        etSearchCategories = findViewById(R.id.etSearchCategories)
        progressBar = findViewById(R.id.progressBar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun setupAdapters() {
        rvCategories.layoutManager = LinearLayoutManager(this)
        // Selecting a category shows its name and narrows the grid to movies with that exact
        // categoryId.
        categoryAdapter = CategoryAdapter(emptyList(), channelCounts, "movie") { category ->
            tvActiveCategory.text = category.categoryName
            filterMovies(category.categoryId)
        }
        rvCategories.adapter = categoryAdapter

        rvMovies.layoutManager = GridLayoutManager(this, 5)
        vodAdapter = VodAdapter(emptyList()) { movie -> openMovieDetails(movie) }
        rvMovies.adapter = vodAdapter
    }

    private fun fetchDataWithRetry() {
        lifecycleScope.launch(Dispatchers.IO) {
            delay(150)
            var attempt = 0
            val maxRetries = 1
            var success = false

            // maxRetries 1 gives at most two attempts. Each waits up to 15 s for categories and
            // then up to 15 s for streams, so one attempt can take about 30 s.
            while (attempt <= maxRetries && !success) {
                try {
                    withContext(Dispatchers.Main) { progressBar.visibility = View.VISIBLE }

                    val fetchedCats = withTimeoutOrNull(15000L) {
                        repository.getVodCategories(currentUser!!)
                    }
                    val fetchedMovies = withTimeoutOrNull(15000L) {
                        repository.getVodStreams(currentUser!!)
                    }

                    // A timeout on either call fails the whole attempt, so partial data is never
                    // shown.
                    if (fetchedCats != null && fetchedMovies != null) {
                        withContext(Dispatchers.Main) { processFetchedData(fetchedCats, fetchedMovies) }
                        success = true
                    } else {
                        Log.e(TAG, "Fetch timed out or returned null. Attempt: ${attempt + 1}")
                        // The toast appears only when the last attempt times out. An exception on
                        // the last attempt is only logged.
                        if (attempt == maxRetries) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@VodActivity, "Connection Timeout", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Caught Exception: ${e.message}")
                    // Cancellation, such as the lifecycle scope ending, is rethrown so the loop
                    // stops instead of retrying.
                    if (e is CancellationException) throw e
                } finally {
                    // This runs after success, timeout and exception alike. The 1 s pause only
                    // comes before a second attempt.
                    attempt++
                    if (!success && attempt <= maxRetries) delay(1000)
                }
            }

            // The bar is hidden after the loop whether or not data arrived.
            withContext(Dispatchers.Main) { progressBar.visibility = View.GONE }
        }
    }

    /**
     * This runs on Main, after a fetch and from onResume, so the count map that CategoryAdapter
     * reads is only changed on the main thread.
     */
    private suspend fun processFetchedData(categories: List<XtreamCategory>, movies: List<MovieItem>) {
        allCategories = categories
        allMovies = movies

        channelCounts.clear()
        for (movie in allMovies) {
            // Movies without a category are counted under "0". For example, categoryIds "5", "5"
            // and null give {"5": 2, "0": 1}, and then "-1" becomes 3.
            val catId = movie.categoryId ?: "0"
            channelCounts[catId] = (channelCounts[catId] ?: 0) + 1
        }
        channelCounts["-1"] = allMovies.size

        val finalCategories = mutableListOf<XtreamCategory>()
        finalCategories.add(
            XtreamCategory(
                categoryId = "-1",
                categoryName = "ALL MOVIES"
            )
        )

        // This filters only what the category list displays; allCategories keeps the locked
        // entries.
        val filtered = if (lockManager.isMoviesLocked()) {
            allCategories.filter {
                val name = it.categoryName.lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        } else {
            allCategories
        }

        finalCategories.addAll(filtered)

        withContext(Dispatchers.Main) {
            categoryAdapter.updateCategories(finalCategories)
            // Every refresh returns the grid to all movies, whatever category was selected before.
            filterMovies("-1")
            Log.d(TAG, "VOD UI Refreshed safely on Main thread")
        }
    }

    private fun filterMovies(categoryId: String) {
        // "-1" is the synthetic ALL MOVIES id. Other ids need an exact match, so uncategorized
        // movies appear only under ALL MOVIES.
        var filtered = if (categoryId == "-1") {
            allMovies
        } else {
            allMovies.filter { it.categoryId == categoryId }
        }

        if (lockManager.isMoviesLocked()) {
            filtered = filtered.filter {
                // Null names become empty strings and so are kept.
                val name = (it.name ?: "").lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        }
        vodAdapter.updateMovies(filtered)
    }

    private fun setupSearch() {
        etSearchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty query matches every category, and "all movies".contains("") is true, so
                // clearing the box restores the full list.
                val query = s.toString().lowercase()

                var filteredCats = allCategories.filter {
                    it.categoryName.lowercase().contains(query)
                }

                if (lockManager.isMoviesLocked()) {
                    filteredCats = filteredCats.filter {
                        val name = it.categoryName.lowercase().trim()
                        !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
                    }
                }

                val finalCats = mutableListOf<XtreamCategory>()

                // ALL MOVIES stays only when the query is part of its name: "mov" keeps it,
                // "action" drops it. Search changes only the category list, not the grid.
                if ("all movies".contains(query)) {
                    finalCats.add(
                        XtreamCategory(categoryId = "-1", categoryName = "ALL MOVIES")
                    )
                }

                finalCats.addAll(filteredCats)
                categoryAdapter.updateCategories(finalCats)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun openMovieDetails(movie: MovieItem) {
        val intent = Intent(this, MovieDetailsActivity::class.java).apply {
            // All extras are sent as strings; a missing category becomes "0" and a missing
            // container extension becomes "mp4".
            putExtra("STREAM_ID", movie.safeStreamId.toString())
            putExtra("STREAM_NAME", movie.name)
            putExtra("STREAM_ICON", movie.streamIcon)
            putExtra("CATEGORY_ID", movie.categoryId ?: "0")
            putExtra("CONTAINER_EXTENSION", movie.containerExtension ?: "mp4")
        }
        startActivity(intent)
    }
}
