/*
 * Shows live TV channels from the local cache in a category sidebar and a five-column grid, and
 * opens either the live player or the catch-up screen depending on how the screen was started. All
 * filtering works from shared in-memory state: allChannels, favoriteChannels, channelCounts and
 * selectedCategoryId. Each category change, search keystroke or resume rebuilds the grid from that
 * state. Favorites arrive through a database flow that keeps the favorites list and count current.
 * Whenever the parental lock is on, a keyword filter hides matching categories and channels.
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
import com.belnoren.haqiptv.adapters.LiveChannelAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.remote.XtreamCategory
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class LiveTvActivity : AppCompatActivity() {

    private val TAG = "HAQ_IPTV_LIVE_TV"
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvActiveCategory: TextView
    private lateinit var etSearchCategories: EditText
    private lateinit var etSearchChannels: EditText
    private lateinit var progressBar: ProgressBar

    private val repository = IPTVRepository()
    private var currentUser: IPTVUser? = null
    private lateinit var syncManager: IPTVSyncManager
    
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: LiveChannelAdapter

    private var allCategories = listOf<XtreamCategory>()
    private var allChannels = listOf<LiveStreamItem>()
    private var favoriteChannels = listOf<LiveStreamItem>()
    /**
     * Counts keyed by category id, plus "-1" for the total and "FAV_FOLDER" for favorites. This
     * same map instance is handed to CategoryAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private val channelCounts = mutableMapOf<String, Int>()
    
    /**
     * "-1" means all channels and "FAV_FOLDER" means favorites. Any other value is matched exactly
     * against LiveStreamItem.categoryId.
     */
    private var selectedCategoryId: String = "-1"
    private lateinit var lockManager: ParentalLockManager
    private var isCatchUpMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)
        
        // Only the exact extra value "CATCHUP" switches channel clicks to CatchUpActivity. A
        // missing or different extra keeps normal live playback.
        isCatchUpMode = intent.getStringExtra("MODE") == "CATCHUP"
        currentUser = SessionManager(this).getUser()
        syncManager = IPTVSyncManager(this)
        lockManager = ParentalLockManager(this)
        
        // The return skips view and adapter setup. Android then goes to onDestroy without calling
        // onResume, so the uninitialized lateinit views are never touched.
        if (currentUser == null) {
            finish()
            return
        }

        // Order matters here. Adapters need the views from initViews, and both the cache load and
        // the favorites observer call updateCategoryUI, which needs categoryAdapter.
        initViews()
        setupAdapters()
        setupSearch()
        loadLiveContentFromCache()
        observeFavorites()
    }

    override fun onResume() {
        super.onResume()
        // Re-run on each resume because both calls query the lock state afresh, so a lock changed
        // on another screen takes effect here.
        updateCategoryUI()
        filterChannelsByCategory(selectedCategoryId)
    }

    private fun initViews() {
        rvCategories = findViewById(R.id.rvCategories)
        rvChannels = findViewById(R.id.rvChannelsGrid)
        tvActiveCategory = findViewById(R.id.tvActiveCategory)
        etSearchCategories = findViewById(R.id.etSearchCategories)
        etSearchChannels = findViewById(R.id.etSearchChannels)
        progressBar = findViewById(R.id.progressBar)
        
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        
        // Hiding the field also clears it. That fires the search watcher with an empty query,
        // which restores the full list for the selected category.
        findViewById<View>(R.id.btnSearchChannels).setOnClickListener {
            if (etSearchChannels.visibility == View.VISIBLE) {
                etSearchChannels.visibility = View.GONE
                etSearchChannels.setText("")
            } else {
                etSearchChannels.visibility = View.VISIBLE
                etSearchChannels.requestFocus()
            }
        }
    }

    private fun setupAdapters() {
        rvChannels.layoutManager = GridLayoutManager(this, 5)
        rvCategories.layoutManager = LinearLayoutManager(this)

        // selectedCategoryId is set before the search text is cleared. The watcher triggered by
        // setText("") therefore already filters the new category, not the previous one.
        categoryAdapter = CategoryAdapter(emptyList(), channelCounts, "live") { category ->
            selectedCategoryId = category.categoryId
            tvActiveCategory.text = category.categoryName
            
            // Clear search field when changing category
            etSearchChannels.setText("")
            etSearchChannels.visibility = View.GONE
            
            filterChannelsByCategory(selectedCategoryId)
        }
        rvCategories.adapter = categoryAdapter

        // serverUrl may be null here. The click callback ignores its second argument.
        channelAdapter = LiveChannelAdapter(
            emptyList(), 
            currentUser?.serverUrl, 
            { channel, _ -> openPlayer(channel) },
            { channel -> toggleFavorite(channel) }
        )
        
        rvChannels.adapter = channelAdapter
    }

    private fun observeFavorites() {
        // collectLatest handles each new favorites list as it is emitted. It refreshes the count
        // and the sidebar, but reloads the grid only while the favorites folder is open.
        val dao = AppDatabase.getDatabase(this).favoriteDao()
        lifecycleScope.launch {
            dao.getFavoritesByType("LIVE").collectLatest { favs ->
                favoriteChannels = favs.map { 
                    // Only name, streamId, streamIcon and categoryId are copied from the stored
                    // favorite. Any other LiveStreamItem property takes its constructor default.
                    LiveStreamItem(
                        name = it.name,
                        streamId = it.streamId,
                        streamIcon = it.streamIcon,
                        categoryId = it.categoryId
                    )
                }
                channelCounts["FAV_FOLDER"] = favoriteChannels.size
                updateCategoryUI()
                
                if (selectedCategoryId == "FAV_FOLDER") {
                    filterChannelsByCategory("FAV_FOLDER")
                }
            }
        }
    }

    private fun loadLiveContentFromCache() {
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.VISIBLE
            try {
                // Categories are read on the IO dispatcher, then mapped and applied on Main.
                val cachedCats = withContext(Dispatchers.IO) { syncManager.getCategoriesFromCache("LIVE") }
                val cachedEntities = syncManager.getChannelsFromCache()
                
                allChannels = cachedEntities.map { it.toLiveStreamItem() }
                allCategories = cachedCats.map { it.toXtreamCategory() }
                
                calculateChannelCounts()
                updateCategoryUI()
                filterChannelsByCategory(selectedCategoryId)
            } catch (e: Exception) {
                // On failure the previous lists are kept, which are empty on the first load. The
                // finally block still hides the progress bar.
                Log.e(TAG, "Cache load failed", e)
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Example: channels with categoryIds "5", "5" and null give {"5": 2, "0": 1, "-1": 3}, plus
     * "FAV_FOLDER" set to the current favorites size. A null category is counted under "0".
     */
    private fun calculateChannelCounts() {
        channelCounts.clear()
        allChannels.forEach { 
            val catId = it.categoryId ?: "0"
            channelCounts[catId] = (channelCounts[catId] ?: 0) + 1 
        }
        channelCounts["-1"] = allChannels.size
        channelCounts["FAV_FOLDER"] = favoriteChannels.size
    }

    private fun updateCategoryUI() {
        val allChannelsText = getString(R.string.all_channels)
        val displayCategories = mutableListOf<XtreamCategory>()
        // The two fixed entries are placed ahead of the server categories: all channels first,
        // then Favorites.
        displayCategories.add(XtreamCategory("-1", allChannelsText))
        displayCategories.add(XtreamCategory("FAV_FOLDER", "Favorites"))
        
        // A category is hidden when its lowercased name contains any of the keywords as a
        // substring. For example, "Adult Movies" becomes "adult movies", which contains "adult",
        // so it is hidden.
        val filteredCategories = if (lockManager.isChannelsLocked()) {
            allCategories.filter { category ->
                val name = category.categoryName.lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        } else {
            allCategories
        }
        
        displayCategories.addAll(filteredCategories)
        categoryAdapter.updateCategories(displayCategories)
    }

    private fun filterChannelsByCategory(categoryId: String) {
        // The exact match means channels with a null categoryId never appear under a real
        // category, only under "-1".
        var list = when (categoryId) {
            "-1" -> allChannels
            "FAV_FOLDER" -> favoriteChannels
            else -> allChannels.filter { it.categoryId == categoryId }
        }
        
        // Secondary protection for channels
        if (lockManager.isChannelsLocked()) {
            list = list.filter {
                // A null name becomes "", which contains no keyword, so the channel stays visible.
                val name = (it.name ?: "").lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        }
        
        channelAdapter.updateList(list)
    }

    private fun openPlayer(channel: LiveStreamItem) {
        if (isCatchUpMode) {
            val intent = Intent(this, CatchUpActivity::class.java)
            // In catch-up mode STREAM_ID is sent as a String, but in live mode it keeps
            // safeStreamId's own type. Each receiver must read the matching extra type.
            intent.putExtra("STREAM_ID", channel.safeStreamId.toString())
            intent.putExtra("CHANNEL_NAME", channel.name)
            startActivity(intent)
        } else {
            val intent = Intent(this, LivePlayerActivity::class.java)
            intent.putExtra("STREAM_TYPE", "LIVE")
            intent.putExtra("STREAM_ID", channel.safeStreamId)
            intent.putExtra("STREAM_URL", channel.streamUrl)
            intent.putExtra("CHANNEL_NAME", channel.name)
            // This can be "-1" or "FAV_FOLDER" as well as a real category id.
            intent.putExtra("CATEGORY_ID", selectedCategoryId)
            intent.putExtra("CATEGORY_NAME", "HAQ IPTV LIVE TV")
            startActivity(intent)
        }
    }

    private fun setupSearch() {
        etSearchCategories.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty query matches every category, because contains("") is always true.
                val query = s.toString().lowercase()
                val filtered = allCategories.filter { it.categoryName.lowercase().contains(query) }
                
                val filteredByParental = if (lockManager.isChannelsLocked()) {
                    filtered.filter { category ->
                        val name = category.categoryName.lowercase().trim()
                        !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
                    }
                } else {
                    filtered
                }
                
                // In this list Favorites comes before all channels, the reverse of
                // updateCategoryUI. No channel counts are recalculated here.
                val updatedList = mutableListOf(
                    XtreamCategory("FAV_FOLDER", "Favorites"),
                    XtreamCategory("-1", getString(R.string.all_channels))
                )
                updatedList.addAll(filteredByParental)
                categoryAdapter.updateCategories(updatedList)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etSearchChannels.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterChannelsBySearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun filterChannelsBySearch(query: String) {
        // The list is rebuilt from the selected category on every keystroke rather than from the
        // grid's current contents, so deleting characters widens the results again.
        val currentList = when (selectedCategoryId) {
            "-1" -> allChannels
            "FAV_FOLDER" -> favoriteChannels
            else -> allChannels.filter { it.categoryId == selectedCategoryId }
        }
        
        var filtered = if (query.isEmpty()) {
            currentList
        } else {
            // Matching is case-insensitive. A channel with a null name never matches a non-empty
            // query but is included when the query is empty.
            currentList.filter { it.name?.lowercase()?.contains(query.lowercase()) == true }
        }
        if (lockManager.isChannelsLocked()) {
            filtered = filtered.filter {
                val name = (it.name ?: "").lowercase().trim()
                !name.contains("xxx") && !name.contains("18+") && !name.contains("adult") && !name.contains("for adult")
            }
        }
        
        channelAdapter.updateList(filtered)
    }

    /**
     * The existence check and the insert or delete both run on the IO dispatcher. The key is
     * safeStreamId as a string together with "LIVE". Any grid or count refresh comes through the
     * flow collected in observeFavorites, not from this method.
     */
    fun toggleFavorite(item: LiveStreamItem) {
        lifecycleScope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(this@LiveTvActivity)
            val dao = db.favoriteDao()
            val isFav = dao.isFavorite(item.safeStreamId.toString(), "LIVE")
            val favItem = FavoriteItem(
                streamId = item.safeStreamId.toString(),
                name = item.name,
                streamIcon = item.streamIcon,
                contentType = "LIVE",
                categoryId = item.categoryId
            )
            if (!isFav) {
                dao.addFavorite(favItem)
                // The toast is shown on Main, so showing it does not depend on the IO thread.
                withContext(Dispatchers.Main) { Toast.makeText(this@LiveTvActivity, "Added to Favorites", Toast.LENGTH_SHORT).show() }
            } else {
                dao.removeFavorite(favItem)
                withContext(Dispatchers.Main) { Toast.makeText(this@LiveTvActivity, "Removed from Favorites", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
