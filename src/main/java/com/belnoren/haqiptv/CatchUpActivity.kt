/*
 * Lists a channel's finished programmes for one of the last seven days and starts playback of a
 * chosen one through a catch-up URL. onCreate reads the session user and intent extras, then
 * builds a horizontal day strip. It then either loads today's list or, when a program id is passed
 * in, looks that programme up to auto-play it before listing its day. Each load fetches the short
 * EPG on the IO dispatcher and filters it on the main thread. Every load and playArchive
 * dereference currentUser and streamId with !!, so onCreate must set both first.
 */
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.EpgProgram
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.CatchUpUrlBuilder
import com.belnoren.haqiptv.utils.SessionManager
import java.util.Calendar
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CatchUpActivity : AppCompatActivity() {

    val repository = IPTVRepository()
    /**
     * Set in onCreate and checked for null there before any view or load is started; later code
     * relies on that with !!.
     */
    var currentUser: IPTVUser? = null
    var streamId: String? = null
    private var channelName: String? = null

    private lateinit var rvDays: RecyclerView
    private lateinit var rvRecordings: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catchup)

        currentUser = SessionManager(this).getUser()
        streamId = intent.getStringExtra("STREAM_ID")
        channelName = intent.getStringExtra("CHANNEL_NAME")

        // Finishing here returns before initViews, so the lateinit views are never read on this
        // path.
        if (currentUser == null || streamId == null) {
            finish()
            return
        }

        initViews()
        setupDaysList()
        
        // When a programme id is passed in, the day list follows that programme's day instead of
        // today.
        val programId = intent.getStringExtra("SELECTED_PROGRAM_ID")
        if (programId != null) {
            fetchAndAutoPlay(programId)
        } else {
            fetchRecordings(java.util.Date()) 
        }
    }

    /**
     * Plays the programme only if its end timestamp is already in the past, then lists the day it
     * started on. If the id is not found, or the fetch throws, today's list is shown instead.
     * fetchRecordings starts its own coroutine and handles the progress bar itself.
     */
    private fun fetchAndAutoPlay(programId: String) {
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            progressBar.visibility = android.view.View.VISIBLE
            try {
                val programs = withContext(kotlinx.coroutines.Dispatchers.IO) { 
                    repository.getShortEPG(currentUser!!, streamId!!) 
                }
                val program = programs.find { it.id == programId }
                
                if (program != null) {
                    // EPG timestamps are in seconds, so milliseconds are divided by 1000 before
                    // comparing.
                    val now = System.currentTimeMillis() / 1000
                    if (program.safeEndTimestamp < now) {
                        playArchive(program)
                    }
                }
                
                // Also fetch the recordings for that specific day
                if (program != null) {
                    val cal = java.util.Calendar.getInstance()
                    // Seconds back to milliseconds for Calendar.
                    cal.timeInMillis = program.safeStartTimestamp * 1000
                    fetchRecordings(cal.time)
                } else {
                    fetchRecordings(java.util.Date())
                }
            } catch (e: Exception) {
                fetchRecordings(java.util.Date())
            } finally {
                progressBar.visibility = android.view.View.GONE
            }
        }
    }

    private fun initViews() {
        rvDays = findViewById(R.id.rvArchiveDays)
        rvRecordings = findViewById(R.id.rvRecordings)
        progressBar = findViewById(R.id.catchupProgressBar)
        tvTitle = findViewById(R.id.tvChannelTitle)

        tvTitle.text = channelName ?: "Archive"

        rvDays.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvRecordings.layoutManager = LinearLayoutManager(this)

        findViewById<android.view.View>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Builds seven dates, today first and then one day earlier each step. Index 0 is today, which
     * matches DaysAdapter's initial selection. Each Date keeps the current time of day, but only
     * the day matters because fetchRecordings compares day-of-year and year.
     */
    private fun setupDaysList() {
        val days = mutableListOf<java.util.Date>()
        val cal = Calendar.getInstance()
        for (i in 0 until 7) {
            days.add(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }

        val adapter = DaysAdapter(days) { date ->
            fetchRecordings(date)
        }
        rvDays.adapter = adapter
    }

    /**
     * Matches programmes by day-of-year together with year, so the same day number in two
     * different years does not match. Both sides use the device's default time zone.
     */
    private fun fetchRecordings(date: java.util.Date) {
        val cal = Calendar.getInstance()
        cal.time = date
        val targetDay = cal.get(Calendar.DAY_OF_YEAR)
        val targetYear = cal.get(Calendar.YEAR)
        
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            progressBar.visibility = android.view.View.VISIBLE
            try {
                val programs = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    repository.getShortEPG(currentUser!!, streamId!!)
                }
                
                val now = System.currentTimeMillis() / 1000
                
                // Filter ONLY for selected day and PAST programs
                val archive = programs.filter { 
                    val startTs = it.safeStartTimestamp
                    // A zero start stands for a timestamp that could not be read, and such entries
                    // are excluded.
                    if (startTs == 0L) return@filter false
                    
                    val pCal = Calendar.getInstance()
                    pCal.timeInMillis = startTs * 1000
                    
                    val isSameDay = pCal.get(Calendar.DAY_OF_YEAR) == targetDay && 
                                    pCal.get(Calendar.YEAR) == targetYear
                    
                    // Only programmes that have fully ended are kept, so one still on air today is
                    // left out.
                    isSameDay && it.safeEndTimestamp < now
                }

                // Each successful load replaces the adapter. On failure the previous list stays in
                // place and a toast is shown.
                val adapter = RecordingsAdapter(archive) { program ->
                    playArchive(program)
                }
                rvRecordings.adapter = adapter

            } catch (e: Exception) {
                Toast.makeText(this@CatchUpActivity, "Failed to load archive", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Returns silently when the start is zero. A missing end counts as one hour, so start 1000
     * with end 0 gives a 60-minute duration. Integer division drops partial minutes, so a
     * 90-second programme becomes 1 minute.
     */
    fun playArchive(program: EpgProgram) {
        val start = program.safeStartTimestamp
        val end = program.safeEndTimestamp
        
        if (start == 0L) return
        
        val finalEnd = if (end == 0L) start + 3600 else end
        val durationMin = ((finalEnd - start) / 60).toInt()
        
        val catchupUrl = CatchUpUrlBuilder.buildXtreamUrl(
            currentUser!!, 
            streamId!!, 
            start, 
            durationMin
        )

        val intent = Intent(this, LivePlayerActivity::class.java)
        intent.putExtra("STREAM_URL", catchupUrl)
        intent.putExtra("STREAM_NAME", program.decodedTitle)
        intent.putExtra("STREAM_TYPE", "VOD") 
        startActivity(intent)
    }

    inner class DaysAdapter(
        private val list: List<java.util.Date>,
        val onClick: (java.util.Date) -> Unit
    ) : RecyclerView.Adapter<DaysAdapter.VH>() {

        /**
         * Index of the highlighted day. It starts at 0 (today) and changes only when a button is
         * tapped.
         */
        private var selectedPos = 0
        /**
         * Renders the weekday abbreviation above a day/month line.
         */
        private val sdf = java.text.SimpleDateFormat("EEE\ndd/MM", java.util.Locale.getDefault())

        inner class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            // The cast holds because onCreateViewHolder creates a bare Button as the item view.
            val btn = v as android.widget.Button
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
            val btn = android.widget.Button(parent.context)
            btn.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            btn.textSize = 12f
            return VH(btn)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val date = list[position]
            holder.btn.text = sdf.format(date)
            holder.btn.setOnClickListener {
                // The position is read at click time. notifyDataSetChanged rebinds every button so
                // the old highlight is cleared.
                selectedPos = holder.bindingAdapterPosition
                notifyDataSetChanged()
                onClick(date)
            }
            
            val isSelected = selectedPos == position
            holder.btn.alpha = if (isSelected) 1.0f else 0.5f
            holder.btn.setTextColor(if (isSelected) resources.getColor(R.color.neon_blue_end, null) else resources.getColor(R.color.white, null))
            holder.btn.setBackgroundColor(if (isSelected) 0x3300E5FF else android.graphics.Color.TRANSPARENT)
        }

        override fun getItemCount(): Int = list.size
    }

    inner class RecordingsAdapter(
        private val list: List<EpgProgram>,
        val onClick: (EpgProgram) -> Unit
    ) : RecyclerView.Adapter<RecordingsAdapter.VH>() {

        inner class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(android.R.id.text1)
            val info: TextView = v.findViewById(android.R.id.text2)
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
            val v = android.view.LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.title.text = item.decodedTitle
            holder.title.setTextColor(resources.getColor(R.color.white, null))
            
            // Takes the last eight characters and then their first five, so a value ending in
            // "21:30:00" shows "21:30". A null value shows empty text.
            val sStr = item.start?.takeLast(8)?.take(5) ?: ""
            val eStr = item.end?.takeLast(8)?.take(5) ?: ""
            val sTs = item.safeStartTimestamp
            var eTs = item.safeEndTimestamp
            // Uses the same one-hour fallback as playArchive, so the listed duration matches the
            // length that is requested for playback.
            if (eTs == 0L && sTs != 0L) {
                eTs = sTs + 3600
            }
            // Zero-start items would show 0 minutes, but fetchRecordings already filters them out.
            val duration = if (sTs != 0L) (eTs - sTs) / 60 else 0L
            
            holder.info.text = "$sStr - $eStr | Duration: $duration min"
            holder.info.setTextColor(resources.getColor(R.color.neon_blue_end, null)) 
            
            // The click passes the bound item to the activity's playArchive callback.
            holder.itemView.setOnClickListener {
                onClick(item)
            }
        }

        override fun getItemCount(): Int = list.size
    }
}
