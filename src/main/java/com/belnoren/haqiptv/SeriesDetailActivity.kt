/*
 * Shows one series: reads its id, name, cover and category from the launching intent, loads the
 * cover with Glide, fetches the series info through the repository on a background coroutine, and
 * fills a season spinner whose selection swaps the episode list. The response's episodes element
 * is parsed into a season-to-episodes map. The spinner's listener pushes the chosen season's list
 * to the episode adapter and records its first episode as the current one. Playing hands a built
 * stream URL to the player activity. Downloading, gated behind the premium check, enqueues the
 * same URL with the system DownloadManager.
 */
package com.belnoren.haqiptv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.belnoren.haqiptv.adapters.EpisodeAdapter
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.Episode
import com.belnoren.haqiptv.data.remote.SeriesInfoResponse
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.PremiumCheck
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {

    private val repository = IPTVRepository()
    /**
     * Loaded from the session in onCreate; the activity finishes at once when it is null, so later
     * code treats it as set.
     */
    private var currentUser: IPTVUser? = null
    
    /**
     * Comes from the SERIES_ID extra and is required like currentUser; the name, cover and
     * category extras may be null and are passed on as they are.
     */
    private var seriesId: String? = null
    private var seriesName: String? = null
    private var seriesCover: String? = null
    private var categoryId: String? = null
    
    lateinit var progressBar: ProgressBar
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var spinnerSeasons: Spinner
    private lateinit var imgPoster: ImageView
    private lateinit var tvTitleToolbar: TextView
    private lateinit var tvPlot: TextView
    lateinit var btnPlayFirst: Button
    private lateinit var btnDownload: Button
    
    lateinit var episodeAdapter: EpisodeAdapter
    var seriesInfo: SeriesInfoResponse? = null
    /**
     * Episode that the download button and the play button act on; it is set only to the first
     * episode of whichever season the spinner selects.
     */
    var currentEpisode: Episode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)

        currentUser = SessionManager(this).getUser()
        seriesId = intent.getStringExtra("SERIES_ID")
        seriesName = intent.getStringExtra("SERIES_NAME")
        seriesCover = intent.getStringExtra("SERIES_COVER")
        categoryId = intent.getStringExtra("CATEGORY_ID")

        // Without a user or series id no request can be built, so the screen closes before any
        // view is bound.
        if (currentUser == null || seriesId == null) {
            finish()
            return
        }

        // Order matters: initViews binds rvEpisodes and progressBar, which setupEpisodeList and
        // fetchSeriesDetails then use, and the fetch's callbacks need episodeAdapter to exist.
        initViews()
        setupEpisodeList()
        fetchSeriesDetails()
    }

    private fun initViews() {
        imgPoster = findViewById(R.id.imgSeriesPoster)
        tvTitleToolbar = findViewById(R.id.tvSeriesTitleToolbar)
        tvPlot = findViewById(R.id.tvSeriesPlot)
        btnPlayFirst = findViewById(R.id.btnPlayFirst)
        btnDownload = findViewById(R.id.btn_download_series)
        
        btnDownload.setOnClickListener {
            // A denied user is sent to the premium contact flow and the handler returns early;
            // otherwise the current episode downloads, or a toast asks for a selection when none
            // has been set yet.
            if (!PremiumCheck.canAccessPremiumFeatures(this)) {
                PremiumCheck.openWhatsApp(this, "Hello Haq IPTV, I want to get premium access. My trial has expired. (Required Premium Access)")
                Toast.makeText(this, "Required Premium Access", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            currentEpisode?.let { downloadEpisode(it) } 
                ?: Toast.makeText(this, "Select an episode first", Toast.LENGTH_SHORT).show()
        }

        spinnerSeasons = findViewById(R.id.spinnerSeasons)
        rvEpisodes = findViewById(R.id.rvEpisodes)
        progressBar = findViewById(R.id.progressBar)

        tvTitleToolbar.text = seriesName
        
        // A cover that starts with http is used as is; otherwise a server URL ending in a slash
        // plus cover a.jpg gives the server URL, then /images/a.jpg, with the trailing slash
        // removed first so only one slash separates them.
        val finalCoverUrl = if (seriesCover?.startsWith("http") == true) {
            seriesCover
        } else {
            // Relative cover paths live under the server's /images/ directory
            val baseUrl = currentUser?.serverUrl?.removeSuffix("/")
            "$baseUrl/images/$seriesCover"
        }

        // Try the cover as given first, fall back to the server-relative URL on error
        Glide.with(this)
            .load(seriesCover)
            .placeholder(R.drawable.ic_launcher_background)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .thumbnail(0.2f)
            .transition(DrawableTransitionOptions.withCrossFade())
            .error(Glide.with(this).load(finalCoverUrl).diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(imgPoster)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun setupEpisodeList() {
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is filled per season; the first callback plays a tapped
        // episode, the second downloads it after the same premium check the download button makes.
        episodeAdapter = EpisodeAdapter(
            emptyList(), 
            seriesCover, 
            { episode -> playEpisode(episode) },
            { episode -> 
                if (!PremiumCheck.canAccessPremiumFeatures(this)) {
                     PremiumCheck.openWhatsApp(this, "Hello Haq IPTV, I want to get premium access. My trial has expired. (Required Premium Access)")
                     Toast.makeText(this, "Required Premium Access", Toast.LENGTH_LONG).show()
                } else {
                    downloadEpisode(episode)
                }
            }
        )
        rvEpisodes.adapter = episodeAdapter
    }

    private fun fetchSeriesDetails() {
        // Network work runs on IO and every view change hops to Main; lifecycleScope ties the job
        // to the activity so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { progressBar.visibility = View.VISIBLE }
            try {
                // The non-null assertions hold because onCreate finishes before reaching here when
                // either value is null.
                val response = repository.getSeriesInfo(currentUser!!, seriesId!!)
                withContext(Dispatchers.Main) {
                    if (response != null) {
                        seriesInfo = response // Assign entire response
                        val episodesMap = parseEpisodes(response.episodesElement)
                        // An empty map covers a missing element, a non-object element and a parse
                        // failure alike, so all three end in the same toast.
                        if (episodesMap.isNotEmpty()) {
                            setupSeasonsSpinner(episodesMap)
                        } else {
                            Toast.makeText(this@SeriesDetailActivity, "No episodes found for this series", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@SeriesDetailActivity, "Failed to load series info", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // A thrown error is only logged, with no toast, while finally still hides the
                // progress bar.
                Log.e("SeriesDetail", "Error", e)
            } finally {
                withContext(Dispatchers.Main) { progressBar.visibility = View.GONE }
            }
        }
    }

    /**
     * Expects a JSON object keyed by season, each value a list of episodes; anything else yields
     * an empty map, and a null result from Gson trips the assertion, which the catch also turns
     * into an empty map.
     */
    fun parseEpisodes(element: JsonElement?): Map<String, List<Episode>> {
        if (element == null || !element.isJsonObject) return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, List<Episode>>>() {}.type
            Gson().fromJson<Map<String, List<Episode>>>(element, type)!!
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun setupSeasonsSpinner(episodesMap: Map<String, List<Episode>>) {
        // Seasons sort by numeric value, so keys 10, 2, 1 become 1, 2, 10 rather than the string
        // order 1, 10, 2; keys that are not numbers sort as 0 and keep their relative order.
        val seasons = episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, seasons.map { "Season $it" })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSeasons.adapter = adapter

        spinnerSeasons.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // pos indexes seasons, which is in the same order as the labels given to the
                // spinner adapter.
                val selectedSeason = seasons[pos]
                val episodes = episodesMap[selectedSeason] ?: emptyList()
                episodeAdapter.updateEpisodes(episodes)
                
                // An empty season leaves currentEpisode, the button label and its listener as they
                // were for the previously selected season.
                if (episodes.isNotEmpty()) {
                    currentEpisode = episodes[0]
                    // The label always says E1 because it refers to the first list entry, whatever
                    // that episode's own number is.
                    btnPlayFirst.text = "Play - S$selectedSeason:E1"
                    // currentEpisode is read when the button is clicked, not when the listener is
                    // set.
                    btnPlayFirst.setOnClickListener { playEpisode(currentEpisode!!) }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun downloadEpisode(episode: Episode) {
        // Checked here as well, so every caller is gated; a denied user gets a toast and nothing
        // is queued.
        if (!PremiumCheck.canAccessPremiumFeatures(this)) {
            PremiumCheck.showPremiumRequiredToast(this)
            return
        }
        // Same URL shape as playEpisode: the server URL without its trailing slash, then series,
        // username, password, and the episode id with its extension.
        val streamUrl = "${currentUser?.serverUrl?.removeSuffix("/")}/series/${currentUser?.username}/${currentUser?.password}/${episode.id}.${episode.extension}"
        
        try {
            val request = DownloadManager.Request(Uri.parse(streamUrl)).apply {
                setTitle("Downloading Episode: ${episode.title}")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Files go into a "HAQ IPTV" folder under the public Downloads directory, named
                // from the series name and episode title; a "/" in them becomes "_".
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "HAQ IPTV/" + "${seriesName}_${episode.title}.${episode.extension}".replace('/', '_'))
            }
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue hands the transfer to the system service, which shows progress and a
            // completion notification; errors from building or enqueuing the request are caught
            // below and shown as a toast with the exception message.
            downloadManager.enqueue(request)
            Toast.makeText(this, "Download Started", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { 
            Toast.makeText(this, "Download Failed: ${e.message}", Toast.LENGTH_SHORT).show() 
        }
    }

    /**
     * Builds the stream URL for the given episode and opens LivePlayerActivity with it, tagging
     * the stream type as SERIES and passing the series id, name, cover and category rather than
     * the episode's own values.
     */
    fun playEpisode(episode: Episode) {
        val streamUrl = "${currentUser?.serverUrl?.removeSuffix("/")}/series/${currentUser?.username}/${currentUser?.password}/${episode.id}.${episode.extension}"
        startActivity(Intent(this, LivePlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl); putExtra("STREAM_NAME", seriesName)
            putExtra("STREAM_ID", seriesId); putExtra("STREAM_ICON", seriesCover)
            putExtra("CATEGORY_ID", categoryId); putExtra("STREAM_TYPE", "SERIES")
            putExtra("CATEGORY_NAME", "HAQ IPTV SERIES")
        })
    }
}
