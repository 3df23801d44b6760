/*
 * Shows a list of cached live channels next to the programme guide of the selected channel, with a
 * clock that ticks every second. onCreate reads the session user and finishes early if there is
 * none. Otherwise it loads channels from the sync cache off the main thread and selects the first
 * one. Selecting a channel resolves its logo URL, then fetches a short programme guide, first by
 * stream id and then by the channel's EPG id. The epgChannel field is shared by every fetch, so
 * only the reply for the latest selection reaches the screen, where rows are marked as now
 * playing, archive or upcoming and can open catch-up playback.
 */
package com.belnoren.haqiptv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.EpgProgram
import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.SessionManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveEpgActivity : AppCompatActivity() {

    private val TAG = "HAQ_IPTV_EPG"
    private val repository = IPTVRepository()
    
    /**
     * Assigned in onCreate before the user check, so it is set before loadChannels reads the
     * cache.
     */
    lateinit var syncManager: IPTVSyncManager
    /**
     * Non-null whenever the views exist, because onCreate finishes otherwise; fetchEpgForChannel
     * relies on this with !!.
     */
    var currentUser: IPTVUser? = null

    // UI Variables
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvPrograms: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var imgChannelLogo: ImageView
    private lateinit var tvChannelName: TextView
    private lateinit var tvNowPlaying: TextView
    private lateinit var tvCurrentTime: TextView

    // Data
    private var channelList: List<LiveStreamItem> = emptyList()
    /** The channel whose programmes were asked for last; a reply for any other is dropped. */
    private var epgChannel: LiveStreamItem? = null

    /**
     * Bound to the main looper so clockRunnable can write to tvCurrentTime directly.
     */
    private val timeHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so the loop only stops when onDestroy removes it; the "hh:mm
     * a" pattern gives a 12-hour time with an AM/PM marker.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
            tvCurrentTime.text = sdf.format(Date())
            timeHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_epg)

        val session = SessionManager(this)
        currentUser = session.getUser()
        syncManager = IPTVSyncManager(this)
        
        // Returning before initViews leaves the lateinit views unset and never starts the clock;
        // onDestroy's removeCallbacks has nothing to remove then.
        if (currentUser == null) {
            finish()
            return
        }

        initViews()
        loadChannels()
        // Posted after initViews because the runnable writes tvCurrentTime, a lateinit that would
        // throw if read before assignment.
        timeHandler.post(clockRunnable) // Start clock
    }

    private fun initViews() {
        rvChannels = findViewById(R.id.rvEpgChannels)
        rvPrograms = findViewById(R.id.rvEpgPrograms)
        progressBar = findViewById(R.id.epgProgressBar)
        imgChannelLogo = findViewById(R.id.imgSelectedChannelLogo)
        tvChannelName = findViewById(R.id.tvSelectedChannelName)
        tvNowPlaying = findViewById(R.id.tvNowPlaying)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvPrograms.layoutManager = LinearLayoutManager(this)
        
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun loadChannels() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                progressBar.visibility = View.VISIBLE
                val cached = withContext(Dispatchers.IO) {
                    syncManager.getChannelsFromCache()
                }
                // An empty cache yields an empty list, so the toast is shown and neither adapter
                // is set.
                channelList = cached.map { it.toLiveStreamItem() }
                
                if (channelList.isNotEmpty()) {
                    setupChannelAdapter()
                    // Auto-selecting the first channel fills the guide pane without a tap.
                    selectChannel(channelList[0])
                } else {
                    Toast.makeText(this@LiveEpgActivity, "No channels found. Please sync data first.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading channels", e)
                Toast.makeText(this@LiveEpgActivity, "Failed to load channel list", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, on an empty list and on an exception alike.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun setupChannelAdapter() {
        // Every row tap goes through selectChannel, the same path as the initial selection.
        val adapter = EpgChannelAdapter(channelList) { channel ->
            selectChannel(channel)
        }
        rvChannels.adapter = adapter
    }

    private fun selectChannel(channel: LiveStreamItem) {
        tvChannelName.text = channel.name
        
        val rawIcon = channel.streamIcon ?: ""
        // A blank icon gives null, and "http"-prefixed values (https included) are kept. A leading
        // "//" gets "http:" in front. A relative value is joined to the server URL with exactly
        // one slash, so "a.png" and "/a.png" both give the server URL without its trailing slash
        // plus "/a.png". With no server URL the raw value is used.
        val logoUrl = when {
            rawIcon.isEmpty() -> null
            rawIcon.startsWith("http") -> rawIcon
            rawIcon.startsWith("//") -> "http:$rawIcon"
            else -> {
                val base = currentUser?.serverUrl?.removeSuffix("/")
                if (base != null) {
                    if (rawIcon.startsWith("/")) "$base$rawIcon" else "$base/$rawIcon"
                } else rawIcon
            }
        }

        // With a null logoUrl Glide loads nothing and the transparent placeholder stays in the
        // view.
        Glide.with(this)
            .load(logoUrl)
            .placeholder(android.R.color.transparent)
            .into(imgChannelLogo)

        fetchEpgForChannel(channel)
    }

    private fun fetchEpgForChannel(channel: LiveStreamItem) {
        // Both ids are read before the coroutine starts, so the fetch uses the values of the
        // tapped channel.
        val streamIdStr = channel.safeStreamId.toString()
        val epgIdStr = channel.epgChannelId
        // Set synchronously before launching, so the most recent tap always owns the field; the
        // later check compares by reference, not by equality.
        epgChannel = channel

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                progressBar.visibility = View.VISIBLE
                var programs = withContext(Dispatchers.IO) {
                    repository.getShortEPG(currentUser!!, streamIdStr)
                }

                // The second lookup runs only when the stream id returns nothing and the EPG id is
                // present; the literal text "null" counts as absent.
                if (programs.isEmpty() && !epgIdStr.isNullOrEmpty() && epgIdStr != "null") {
                    programs = withContext(Dispatchers.IO) {
                        repository.getShortEPG(currentUser!!, epgIdStr)
                    }
                }
                // Another channel was tapped while this one loaded: its reply is the one to show.
                if (channel !== epgChannel) return@launch

                if (programs.isNotEmpty()) {
                    // Seconds, to match the programme timestamps.
                    val nowTimestamp = System.currentTimeMillis() / 1000
                    val currentProgram = programs.find { 
                        val start = it.safeStartTimestamp
                        // A zero end time is taken as one hour after start, so start 1000 with end
                        // 0 covers 1000 to 4600. Both bounds are inclusive. If no programme spans
                        // now, the first in the list is shown.
                        val end = it.safeEndTimestamp.let { e -> if (e == 0L) start + 3600 else e }
                        start <= nowTimestamp && end >= nowTimestamp
                    } ?: programs[0]

                    tvNowPlaying.text = "Now: ${currentProgram.decodedTitle}"

                    setupProgramAdapter(programs, channel)
                } else {
                    tvNowPlaying.text = "No EPG Data Found"
                    // An empty adapter is still set so the previous channel's programmes do not
                    // stay on screen.
                    setupProgramAdapter(emptyList(), channel)
                }

            } catch (e: Exception) {
                Log.e(TAG, "EPG Error", e)
                // Only a failure for the current selection replaces the header text.
                if (channel === epgChannel) tvNowPlaying.text = "Error loading EPG"
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun setupProgramAdapter(programs: List<EpgProgram>, channel: LiveStreamItem) {
        // Catch-up opens only when tvArchive is exactly 1; any other value shows the toast. The
        // extras carry the stream id (not the EPG id), the channel name and the tapped programme's
        // id.
        val adapter = EpgProgramAdapter(programs) { program ->
            if (channel.tvArchive == 1) {
                val intent = Intent(this, CatchUpActivity::class.java).apply {
                    putExtra("STREAM_ID", channel.safeStreamId.toString())
                    putExtra("CHANNEL_NAME", channel.name)
                    putExtra("SELECTED_PROGRAM_ID", program.id)
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "Catch-up not available for this channel", Toast.LENGTH_SHORT).show()
            }
        }
        rvPrograms.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the self-reposting clock so the handler no longer holds the activity.
        timeHandler.removeCallbacks(clockRunnable)
    }

    // ================= Inner Adapters =================

    inner class EpgChannelAdapter(
        private val list: List<LiveStreamItem>,
        private val onClick: (LiveStreamItem) -> Unit
    ) : RecyclerView.Adapter<EpgChannelAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.name.text = item.name
            // Applied on every bind because the stock row layout uses the theme's text colour.
            holder.name.setTextColor(resources.getColor(R.color.white, null))
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = list.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(android.R.id.text1)
        }
    }

    inner class EpgProgramAdapter(
        private val list: List<EpgProgram>,
        private val onClick: (EpgProgram) -> Unit
    ) : RecyclerView.Adapter<EpgProgramAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // Now is read at bind time, so a row's state only changes when the row is rebound.
            val nowTimestamp = System.currentTimeMillis() / 1000
            val start = item.safeStartTimestamp
            // Uses the same one-hour default as fetchEpgForChannel, so the NOW PLAYING row agrees
            // with the "Now:" header.
            val end = item.safeEndTimestamp.let { if (it == 0L) start + 3600 else it }

            holder.title.text = item.decodedTitle
            holder.title.setTextColor(resources.getColor(R.color.white, null))
            
            // The shown times come from the text start and end fields, while the row state comes
            // from the numeric timestamps.
            val st = formatTime(item.start)
            val et = formatTime(item.end)
            // Set before the branches so a recycled row does not keep an older suffix.
            holder.time.text = "$st - $et"
            
            // Three states: the programme spans now (inclusive), it ended before now, or it is
            // upcoming.
            if (start <= nowTimestamp && end >= nowTimestamp) {
                holder.time.text = "$st - $et (NOW PLAYING)"
                holder.time.setTextColor(resources.getColor(R.color.neon_blue_end, null))
                holder.itemView.setBackgroundColor(0x33_00E5FF)
            } else if (end < nowTimestamp) {
                holder.time.text = "$st - $et (ARCHIVE)"
                holder.time.setTextColor(resources.getColor(R.color.neon_blue_end, null))
                holder.itemView.setBackgroundColor(0x1A_FFFFFF)
            } else {
                // Resets colour and background that a recycled row may carry from a now or archive
                // binding.
                holder.time.setTextColor(Color.GRAY)
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            holder.itemView.setOnClickListener { onClick(item) }
        }

        // Helper to prevent crashes if data is null
        private fun formatTime(timeStr: String?): String {
            // Null input gives "--:--".
            if (timeStr == null) return "--:--"
            return try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                // A null parse result throws on !!, which the catch turns into the fallback.
                val date = inputFormat.parse(timeStr)!!
                outputFormat.format(date)
            } catch (e: Exception) {
                // Fallback for text that does not fit the pattern. Its last eight characters are
                // taken and the first five of those kept, so a value ending in "21:30:00" shows
                // "21:30". Input shorter than eight characters just gives up to its first five.
                timeStr.takeLast(8).take(5)
            }
        }

        override fun getItemCount() = list.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * In simple_list_item_2, text1 holds the title and text2 the time range.
             */
            val title: TextView = v.findViewById(android.R.id.text1)
            val time: TextView = v.findViewById(android.R.id.text2)
        }
    }
}
