/*
 * Plays live channels, movies or series episodes with a Media3 ExoPlayer, with the kind chosen by
 * the STREAM_TYPE intent extra. onCreate reads the intent, binds views and gestures, builds the
 * single player and then hands a stream id or URL to checkParentalLockAndPlay. That method either
 * plays at once or asks for a PIN before playMediaStream builds the server URL. For live streams
 * the category's cached channels fill a side list, and taps or the next/previous buttons move
 * currentPos and call playChannel. onPause and onDestroy store the playback position of movies and
 * series in the recently watched table.
 */
package com.belnoren.haqiptv

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.belnoren.haqiptv.adapters.ChannelNavAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.local.RecentlyWatched
import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.ParentalLockManager
import com.belnoren.haqiptv.utils.PremiumCheck
import com.belnoren.haqiptv.utils.SessionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one ExoPlayer for the whole activity; every stream change reuses it through stop,
 * clearMediaItems and setMediaItem instead of building a new player.
 */
class LivePlayerActivity : AppCompatActivity() {
    private val TAG = "HAQ_IPTV_PLAYER"
    internal val repository = IPTVRepository()
    internal var currentUser: IPTVUser? = null
    /**
     * Set in onCreate before the session check; loadContentContext reads cached channel and movie
     * lists through it.
     */
    internal lateinit var syncManager: IPTVSyncManager

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtPlayerMovieName: TextView
    private lateinit var imgChannelLogo: ImageView
    private lateinit var tvLiveBadge: View
    private lateinit var btnDownloadMovie: Button
    private var tvGestureStatus: TextView? = null
    private var layoutGesture: View? = null

    private lateinit var rvChannelNav: RecyclerView
    private lateinit var channelAdapter: ChannelNavAdapter
    private var channels: List<LiveStreamItem> = emptyList()
    /**
     * Index into channels of the entry now playing. It stays -1 until loadContentContext fills the
     * list, and the next/previous methods wrap it around both ends.
     */
    private var currentPos = -1

    private lateinit var btnFullscreenToggle: ImageButton
    private var isFullscreen = false

    private lateinit var tvCurrentTime: TextView
    private lateinit var tvCurrentDate: TextView
    private val timeHandler = Handler(Looper.getMainLooper())

    /**
     * Expected to be "LIVE", "VOD" or "SERIES". It selects the URL path, branding, lock kind,
     * clock, double-tap seeking and position saving; any other string takes the else branches,
     * which match the live behaviour.
     */
    private var streamType = "LIVE"
    /**
     * Appended to movie and series URLs and to download file names; onCreate forces it to "ts" for
     * every type other than VOD and SERIES.
     */
    private var movieExtension = "mp4"
    private lateinit var lockManager: ParentalLockManager

    private lateinit var gestureDetector: GestureDetector
    private lateinit var audioManager: AudioManager
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * playMediaStream clears this for each new stream, so onPlayerError retries a decoder init
     * failure at most once per stream.
     */
    private var decoderRetried = false

    @SuppressLint("SourceLockedOrientationActivity", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        streamType = intent.getStringExtra("STREAM_TYPE") ?: "LIVE"
        setContentView(R.layout.activity_live_player)
        hideSystemUI()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        currentUser = SessionManager(this).getUser()
        syncManager = IPTVSyncManager(this)
        lockManager = ParentalLockManager(this)
        // The check runs after the managers are created but before any view or player exists. The
        // return stops the rest of onCreate from touching views that were never bound.
        if (currentUser == null) { Toast.makeText(this, "Session Expired", Toast.LENGTH_SHORT).show(); finish(); return }

        initViews(); setupGestureDetector()

        // toggleFullscreen flips the flag, so setting it to false first makes the call always end
        // in full-screen mode.
        if (streamType == "VOD" || streamType == "SERIES" || intent.getBooleanExtra("FULLSCREEN", false)) { isFullscreen = false; toggleFullscreen() }
        // clockRunnable reposts itself every second until onPause removes it, so the clock only
        // ticks for live streams.
        if (streamType == "LIVE") { timeHandler.post(clockRunnable) }

        // STREAM_ID may arrive as a String or an Int extra, and the String wins. An Int of 1234
        // becomes "1234", while a missing Int reads as -1 and becomes "".
        val streamId = intent.getStringExtra("STREAM_ID") ?: intent.getIntExtra("STREAM_ID", -1).let { if (it == -1) "" else it.toString() }
        val streamUrl = intent.getStringExtra("STREAM_URL") ?: ""
        val contentName = intent.getStringExtra("STREAM_NAME") ?: intent.getStringExtra("CHANNEL_NAME") ?: "HAQ IPTV"
        val catId = intent.getStringExtra("CATEGORY_ID") ?: "-1"
        val catName = intent.getStringExtra("CATEGORY_NAME") ?: getString(R.string.all_channels)

        movieExtension = intent.getStringExtra("MOVIE_EXTENSION") ?: "mp4"
        txtPlayerMovieName.text = contentName

        val brandingText = when (streamType) {
            "VOD" -> "MOVIES"
            "SERIES" -> "HAQ IPTV SERIES"
            "LIVE" -> "HAQ IPTV LIVE TV"
            else -> "HAQ IPTV"
        }
        findViewById<TextView>(R.id.tvBranding).text = brandingText

        if (streamType == "VOD" || streamType == "SERIES") {
            findViewById<View>(R.id.lblLiveTvBadge)?.visibility = View.GONE; tvLiveBadge.visibility = View.VISIBLE; btnDownloadMovie.visibility = View.VISIBLE
        } else {
            movieExtension = "ts"; findViewById<View>(R.id.lblLiveTvBadge)?.visibility = View.VISIBLE; tvLiveBadge.visibility = View.GONE; btnDownloadMovie.visibility = View.GONE
        }

        // Both calls must come before playback starts: loadContentContext needs channelAdapter,
        // and playMediaStream does nothing to a null player.
        setupChannelNavigation(catName)
        initializePlayer()

        // A full URL takes precedence over an id. On this path no channel list is loaded, so
        // next/previous find channels empty and return.
        if (streamUrl.isNotEmpty()) {
            checkParentalLockAndPlay(streamUrl, contentName, catName)
        } else if (streamId.isNotEmpty()) {
            checkParentalLockAndPlay(streamId, contentName, catName)

            if (streamType == "LIVE") {
                // A non-numeric id becomes -1, which matches no entry, so loadContentContext falls
                // back to position 0.
                loadContentContext(streamType, catId, streamId.toIntOrNull() ?: -1, contentName)
            } else {
                // This runs after checkParentalLockAndPlay, so the seek applies to the item it
                // just set (behind the PIN dialog, Unlock seeks again). A saved position of 0
                // means start from the beginning.
                val lastPos = intent.getLongExtra("LAST_POSITION", 0L)
                if (lastPos > 0) player?.seekTo(lastPos)
            }
        }
        setupBackPressed()
    }

    /**
     * Each run updates the clock and then schedules itself one second later, forming a loop that
     * only removeCallbacks ends.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock(); timeHandler.postDelayed(this, 1000)
        }
    }

    private fun updateClock() {
        // Both formats follow the device locale; "hh:mm a" gives a 12-hour time with an AM/PM
        // marker, such as "07:05 PM".
        val tf = SimpleDateFormat("hh:mm a", Locale.getDefault()); val df = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        tvCurrentTime.text = tf.format(Date()); tvCurrentDate.text = df.format(Date())
    }

    /**
     * Reads the category's cached list on the IO dispatcher, maps each row to a LiveStreamItem and
     * then, back on Main, replaces channels and the adapter's data. Movie rows fill only the name,
     * stream id, icon and category slots, leaving the others null. An empty result leaves the
     * existing list untouched, and any exception is ignored.
     */
    private fun loadContentContext(type: String, catId: String, targetId: Int, targetName: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val contextList = withContext(Dispatchers.IO) {
                    if (type == "VOD") {
                        val movies = syncManager.getMoviesFromCache(catId)
                        movies.map { mov ->
                            LiveStreamItem(
                                null,
                                mov.name,
                                null,
                                mov.streamId,
                                mov.streamIcon,
                                null,
                                null,
                                mov.categoryId
                            )
                        }
                    } else {
                        val chans = syncManager.getChannelsFromCache(catId)
                        chans.map { it.toLiveStreamItem() }
                    }
                }
                if (contextList.isNotEmpty()) {
                    channels = contextList
                    channelAdapter.updateChannels(channels)
                    // Picks the row whose id equals the stream being played. If none matches, the
                    // highlight moves to the first row, but the stream already started is left as
                    // it is.
                    currentPos = channels.indexOfFirst { it.safeStreamId == targetId }
                    if (currentPos == -1) currentPos = 0
                    if (::channelAdapter.isInitialized) rvChannelNav.smoothScrollToPosition(
                        currentPos
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Switches playback to one list entry: sets the title and logo, passes the id through the
     * parental check, refreshes its EPG line and scrolls the list. The caller must have set
     * currentPos to this entry first, because the scroll uses it. An entry whose safeStreamId is
     * -1 is ignored.
     */
    private fun playChannel(channel: LiveStreamItem) {
        val streamId = channel.safeStreamId.toString()
        if (streamId == "-1") return
        txtPlayerMovieName.text = channel.name ?: "HAQ IPTV Stream"

        // Turns a relative or protocol-less logo path into a full URL
        fun getValidImageUrl(url: String?): String? {
            if (url.isNullOrEmpty()) return null
            if (url.startsWith("http")) return url
            if (url.startsWith("//")) return "http:$url"
            val baseUrl = currentUser?.serverUrl?.removeSuffix("/") ?: return url
            return if (url.startsWith("/")) "$baseUrl$url" else "$baseUrl/$url"
        }
        val logoUrl = getValidImageUrl(channel.streamIcon)
        // Clearing the image when there is no logo stops the previous channel's logo from staying
        // on screen.
        if (logoUrl != null) Glide.with(this)
            .load(logoUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imgChannelLogo) else imgChannelLogo.setImageDrawable(null)

        checkParentalLockAndPlay(streamId, channel.name ?: "", "") // Category optional yahan

        fetchEpgForNav(channel)
        if (::channelAdapter.isInitialized) rvChannelNav.smoothScrollToPosition(currentPos)
    }

    /**
     * Shows the programme now airing on a live channel in the side list. It fetches the short EPG
     * on the IO dispatcher and picks the entry whose start ≤ now ≤ end, or the first entry if none
     * matches. The title is passed to the adapter keyed by stream id. Non-live types return at
     * once, and fetch errors are ignored.
     */
    private fun fetchEpgForNav(channel: LiveStreamItem) {
        if (streamType != "LIVE") return
        val sId = channel.safeStreamId
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val shortList = withContext(Dispatchers.IO) {
                    repository.getShortEPG(
                        currentUser!!,
                        sId.toString()
                    )
                }
                if (shortList.isNotEmpty()) {
                    // Converts milliseconds to seconds, the unit in which the EPG start and end
                    // timestamps are compared.
                    val nowTs = System.currentTimeMillis() / 1000
                    val current = shortList.find { p ->
                        val st = p.safeStartTimestamp
                        // A missing end (0) is taken as one hour after start; for example, start
                        // 1000 with end 0 gives the window 1000 to 4600.
                        val et = if (p.safeEndTimestamp == 0L) st + 3600 else p.safeEndTimestamp
                        st <= nowTs && nowTs <= et
                    } ?: shortList[0]
                    channelAdapter.updateEpg(sId, current.decodedTitle)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Blocks playback only when the lock for the current stream type is on and the name or
     * category contains one of the adult markers, compared in lowercase. The name "Movies 18+ HD"
     * on a locked live stream, for example, opens the PIN dialog. When called from playChannel,
     * the category is empty, so only the name is checked.
     */
    private fun checkParentalLockAndPlay(
        streamInput: String,
        streamName: String,
        catName: String
    ) {
        val nameLower = streamName.lowercase().trim(); val catLower = catName.lowercase().trim()
        val isSystemLocked = when (streamType) {
            "SERIES" -> lockManager.isSeriesLocked(); "VOD" -> lockManager.isMoviesLocked(); "LIVE" -> lockManager.isChannelsLocked(); else -> false
        }
        val isContentAdult = nameLower.contains("xxx") || nameLower.contains("18+") || nameLower.contains("adult") || nameLower.contains("for adult") || catLower.contains("xxx") || catLower.contains("18+") || catLower.contains("adult") || catLower.contains("for adult")

        if (isSystemLocked && isContentAdult) {
            // Stops whatever was playing so nothing keeps running behind the PIN dialog.
            player?.stop(); player?.clearMediaItems()
            val builder = AlertDialog.Builder(this); builder.setTitle("Parental Lock Alert"); builder.setMessage("This content is restricted under parental control. Enter PIN to view.")
            // A dialog that cannot be cancelled means back or an outside tap cannot dismiss it;
            // the only ways out are Unlock or Cancel.
            builder.setCancelable(false); val pinInput = EditText(this); pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; pinInput.hint = "Enter 4-digit PIN"; pinInput.filters = arrayOf(InputFilter.LengthFilter(4)); builder.setView(pinInput)
            // The trimmed input must equal the stored password exactly. A match plays the stream
            // and re-applies LAST_POSITION, while a wrong PIN, like Cancel, closes the activity.
            builder.setPositiveButton("Unlock") { dialog, _ ->
                if (pinInput.text.toString().trim() == lockManager.getPassword()) { dialog.dismiss(); playMediaStream(streamInput); intent.getLongExtra("LAST_POSITION", 0L).let { if (it > 0) player?.seekTo(it) } }
                else { Toast.makeText(this, "Wrong PIN! Stream Blocked.", Toast.LENGTH_SHORT).show(); finish() }
            }
            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss(); finish() }
            builder.create().show()
        } else { playMediaStream(streamInput) }
    }

    /**
     * Builds the playable URL and starts it. Input beginning with "http" is used as is; otherwise
     * the id joins the user's server, credentials and type path. For example, VOD id "55" with
     * extension "mkv" gives base/movie/user/pass/55.mkv, and a live id gives
     * base/live/user/pass/55.ts. Without a session user it returns silently.
     */
    private fun playMediaStream(streamInput: String) {
        val user = currentUser ?: return; val baseUrl = user.serverUrl?.removeSuffix("/"); val username = user.username; val password = user.password
        val finalStreamUrl = when {
            streamInput.startsWith("http") -> streamInput
            streamType == "VOD" -> "$baseUrl/movie/$username/$password/$streamInput.$movieExtension"
            streamType == "SERIES" -> "$baseUrl/series/$username/$password/$streamInput.$movieExtension"
            else -> "$baseUrl/live/$username/$password/$streamInput.ts"
        }
        try {
            player?.stop(); player?.clearMediaItems()

            // The live configuration asks the player to stay about 1 s behind the live edge,
            // keeping between 0.5 s and 2 s.
            val mediaItem = MediaItem.Builder().setUri(finalStreamUrl)
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(1000)
                        .setMinOffsetMs(500).setMaxOffsetMs(2000).build()
                ).build()

            // Rebinding on each stream makes the download button use the URL just built, replacing
            // the listener set in initViews.
            btnDownloadMovie.setOnClickListener { startMovieDownload(txtPlayerMovieName.text.toString(), finalStreamUrl) }
            decoderRetried = false
            player?.setMediaItem(mediaItem); player?.prepare(); player?.play()
        } catch (_: Exception) {}
    }

    /**
     * Builds the player only once, guarded by the null check. Renderers prefer extension decoders
     * and fall back to another decoder when one fails to start.
     */
    @OptIn(UnstableApi::class)
    private fun initializePlayer() {
        if (player == null) {
            val renderersFactory = DefaultRenderersFactory(this).apply { setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER); setEnableDecoderFallback(true) }
            // Buffers 1.5 s to 15 s of media, starts playback once 0.5 s is buffered and resumes
            // after a stall once 1 s is buffered. Memory is allocated in 16 KB blocks, and the
            // time limits take priority over the byte target.
            val loadControl = DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, 16384)).setBufferDurationsMs(1500, 15000, 500, 1000).setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES).setPrioritizeTimeOverSizeThresholds(true).build()
            // All HTTP loads send a desktop browser user agent, follow redirects between http and
            // https, and give up after 15 s to connect or 15 s without data.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(15000)
            val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(httpDataSourceFactory)
            val exoPlayer = ExoPlayer.Builder(this, renderersFactory).setLoadControl(loadControl).setMediaSourceFactory(mediaSourceFactory).build()
            playerView.player = exoPlayer

            exoPlayer.addListener(object : Player.Listener {
                // The spinner shows only while buffering and is hidden in every other state,
                // including errors and the ended state.
                override fun onPlaybackStateChanged(state: Int) { progressBar.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE }
                // Only a decoder init failure triggers a retry, once per stream; every other error
                // leaves the player stopped.
                override fun onPlayerError(error: PlaybackException) { if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && !decoderRetried) { decoderRetried = true; exoPlayer.prepare(); exoPlayer.play() } }

                // Each new audio session gets a fresh LoudnessEnhancer, and the old one is
                // released first. The gain of 1000 is in millibels, which is 10 dB. If the device
                // cannot create the effect, playback goes on without it.
                override fun onAudioSessionIdChanged(sessionId: Int) {
                    if (sessionId != C.AUDIO_SESSION_ID_UNSET) {
                        try {
                            loudnessEnhancer?.release()
                            loudnessEnhancer = LoudnessEnhancer(sessionId).apply {
                                setTargetGain(1000)
                                setEnabled(true)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

            }); player = exoPlayer
        }
    }

    /**
     * Switches between full-screen and windowed layouts. Full screen hides the three panels and
     * stretches the container to its parent. Windowed mode restores the panels, sets the width to
     * 40% of the parent and derives the height from 16:9, with margins of 12 and 20 in pixels. The
     * container must have ConstraintLayout params, or the cast throws.
     */
    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        val topBar = findViewById<View>(R.id.clTopBar); val leftPanel = findViewById<View>(R.id.llLeftPanel); val infoPanel = findViewById<View>(R.id.llInfoPanel); val playerContainer = findViewById<View>(R.id.clPlayerContainer)
        if (isFullscreen) {
            topBar?.visibility = View.GONE; leftPanel?.visibility = View.GONE; infoPanel?.visibility = View.GONE
            val params = playerContainer.layoutParams as ConstraintLayout.LayoutParams; params.width = ViewGroup.LayoutParams.MATCH_PARENT; params.height = ViewGroup.LayoutParams.MATCH_PARENT; params.setMarginStart(0); params.topMargin = 0; params.dimensionRatio = null; playerContainer.layoutParams = params
            btnFullscreenToggle.setImageResource(R.drawable.ic_fullscreen_exit)
            hideSystemUI()
        } else {
            topBar?.visibility = View.VISIBLE; leftPanel?.visibility = View.VISIBLE; infoPanel?.visibility = View.VISIBLE
            val params = playerContainer.layoutParams as ConstraintLayout.LayoutParams; params.width = 0; params.height = ViewGroup.LayoutParams.WRAP_CONTENT; params.setMarginStart(12); params.topMargin = 20; params.matchConstraintPercentWidth = 0.40f; params.dimensionRatio = "H,16:9"; playerContainer.layoutParams = params
            btnFullscreenToggle.setImageResource(R.drawable.ic_fullscreen_enter)
        }
    }

    /**
     * Premium users get the file queued with the system DownloadManager, which shows progress and
     * a completion notification; others get only a toast. The name uses movieExtension as it
     * stands when the download is requested.
     */
    private fun startMovieDownload(movieName: String, url: String) {
        if (!PremiumCheck.canAccessPremiumFeatures(this)) {
            PremiumCheck.showPremiumRequiredToast(this)
            return
        }
        try {
            // Saves to Downloads/HAQ IPTV/<name>.<extension> ("/" in it becomes "_"); a failure to
            // enqueue is shown.
            val request =
                DownloadManager.Request(Uri.parse(url)).apply { setTitle("Downloading Movie: $movieName"); setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "HAQ IPTV/" + "$movieName.$movieExtension".replace('/', '_')) }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        } catch (e: Exception) {
            Toast.makeText(this, "Download Failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On Android 11 and later, the status and navigation bars are hidden through
     * WindowInsetsController, and a swipe shows them for a short time. Older versions use the
     * immersive-sticky flags, which behave the same way.
     */
    private fun hideSystemUI() {
        supportActionBar?.hide()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Binds every view and click listener once, before any stream starts. The next, previous and
     * aspect buttons sit inside the PlayerView's controller layout, so they are looked up on
     * playerView. A button that is missing is logged and left without a listener.
     */
    private fun initViews() {
        playerView = findViewById(R.id.playerView); progressBar = findViewById(R.id.playerProgressBar); txtPlayerMovieName = findViewById(R.id.txtPlayerMovieName); imgChannelLogo = findViewById(R.id.imgChannelLogo); tvLiveBadge = findViewById(R.id.tvLiveBadge); btnDownloadMovie = findViewById(R.id.btn_download_movie); tvGestureStatus = findViewById(R.id.tvGestureStatus); layoutGesture = findViewById(R.id.layoutGesture); rvChannelNav = findViewById(R.id.rvChannelNav)
        btnFullscreenToggle = findViewById(R.id.btnFullscreenToggle); btnFullscreenToggle.setOnClickListener { toggleFullscreen() }
        tvCurrentTime = findViewById(R.id.tvCurrentTime); tvCurrentDate = findViewById(R.id.tvCurrentDate)
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }

        val btnNext = playerView.findViewById<View>(R.id.btn_custom_next)
        val btnPrev = playerView.findViewById<View>(R.id.btn_custom_prev)

        if (btnNext != null) {
            btnNext.setOnClickListener {
                Log.d("HAQ_IPTV_NAV", "Next Arrow Tapped. Current Index: $currentPos")
                playNextChannel()
            }
        } else {
            Log.e("HAQ_IPTV_ERR", "Could not find btn_custom_next inside PlayerView layout!")
        }

        if (btnPrev != null) {
            btnPrev.setOnClickListener {
                Log.d("HAQ_IPTV_NAV", "Previous Arrow Tapped. Current Index: $currentPos")
                playPreviousChannel()
            }
        } else {
            Log.e("HAQ_IPTV_ERR", "Could not find btn_custom_prev inside PlayerView layout!")
        }

        playerView.findViewById<View>(R.id.btn_aspect_ratio)
            ?.setOnClickListener { toggleAspectRatio() }
        // This first download listener uses the STREAM_URL extra and works only until
        // playMediaStream replaces it. Users without premium are sent to PremiumCheck's request
        // message instead.
        btnDownloadMovie.setOnClickListener {
            val hasPremiumAccess = PremiumCheck.canAccessPremiumFeatures(this)
            if (hasPremiumAccess) {
                val name = intent.getStringExtra("STREAM_NAME") ?: intent.getStringExtra("CHANNEL_NAME") ?: "HAQ_IPTV"
                val url = intent.getStringExtra("STREAM_URL") ?: ""
                if (url.isNotEmpty()) startMovieDownload(name, url)
                else Toast.makeText(this, "Stream URL not available for download", Toast.LENGTH_SHORT).show()
            } else {
                PremiumCheck.openWhatsApp(this, "Hello Haq IPTV, I want to get premium access. My trial has expired. (Required Premium Access)")
                Toast.makeText(this, "Required Premium Access", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Wraps around the end: with 5 channels, position 4 goes to 0, and position -1 also goes to 0.
     */
    private fun playNextChannel() {
        if (channels.isEmpty()) return
        currentPos = (currentPos + 1) % channels.size
        playChannel(channels[currentPos])
    }

    private fun playPreviousChannel() {
        if (channels.isEmpty()) return
        // Position 0 or -1 wraps to the last entry, so with 5 channels it goes to 4.
        currentPos = if (currentPos <= 0) channels.size - 1 else currentPos - 1
        playChannel(channels[currentPos])
    }

    /**
     * Cycles through FIT, FILL, ZOOM, FIXED_WIDTH and back to FIT. A mode outside this list has
     * index -1 and restarts at FIT. FIXED_WIDTH is labelled "16:9" in the on-screen message.
     */
    @OptIn(UnstableApi::class)
    private fun toggleAspectRatio() {
        val modes = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        )

        val currentMode = playerView.resizeMode
        val currentIndex = modes.indexOf(currentMode)

        val nextIndex = if (currentIndex + 1 >= modes.size || currentIndex < 0) {
            0
        } else {
            currentIndex + 1
        }

        val nextModeStr = when (modes[nextIndex]) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "FIT"
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "FILL"
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "ZOOM"
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "16:9"
            else -> "FIT"
        }

        when (nextModeStr) {
            "FIT" -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            "FILL" -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            "ZOOM" -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "16:9" -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
        // Invalidating and requesting a new layout makes the new resize mode apply to the frame
        // now on screen.
        playerView.invalidate()
        playerView.requestLayout()
        showGestureHUD("Aspect: $nextModeStr")
    }

    /**
     * The adapter starts with the empty list and is filled later by loadContentContext. The click
     * callback stores the position before playChannel, so its scroll lands on the tapped row.
     */
    private fun setupChannelNavigation(categoryName: String) {
        rvChannelNav.layoutManager = LinearLayoutManager(this)
        channelAdapter = ChannelNavAdapter(channels) { ch, pos -> currentPos = pos; playChannel(ch) }
        rvChannelNav.adapter = channelAdapter
        findViewById<TextView>(R.id.tvActiveCategory)?.text = categoryName
    }

    /**
     * A vertical drag that starts on the left half of the screen sets brightness; on the right
     * half it sets volume. Double-tap seeks ±10 s for VOD only, and a single tap toggles the
     * controller. The touch listener passes every event to the detector and consumes all of them.
     */
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (e1 == null) return false
                val screenWidth = resources.displayMetrics.widthPixels
                // distanceY is the previous Y minus the current Y, so dragging up gives a positive
                // value and raises the level.
                if (e1.x < screenWidth / 2) adjustBrightness(distanceY) else adjustVolume(distanceY)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val p = player; if (streamType != "VOD" || p == null) return false
                val positionMs = p.currentPosition
                // A tap on the right half of the player view moves forward; a tap on the left
                // moves back, and a result below zero is clamped to 0.
                if (e.x > playerView.width / 2) { p.seekTo(positionMs + 10000); showGestureHUD("Forward +10s") }
                else { val newPos = positionMs - 10000; p.seekTo(if (newPos >= 0) newPos else 0L); showGestureHUD("Backward -10s") }
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (playerView.isControllerFullyVisible) playerView.hideController()
                else playerView.showController()
                return true
            }
        })
        // Each time a finger lifts, a new handler message hides the on-screen message 1.5 s later.
        playerView.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_UP) Handler(Looper.getMainLooper()).postDelayed({ layoutGesture?.visibility = View.GONE }, 1500); gestureDetector.onTouchEvent(event); true }
    }

    /**
     * A negative window brightness means the system value is in use, so it starts from 0.5. The
     * delta is the drag as a fraction of screen height: on a 1080-px screen, a 54-px drag adds
     * 0.05. The result stays between 0.01 and 1 and affects only this window.
     */
    private fun adjustBrightness(distanceY: Float) {
        val lp = window.attributes; var bright = lp.screenBrightness
        if (bright < 0) bright = 0.5f


        val delta = distanceY / resources.displayMetrics.heightPixels
        bright = (bright + delta).coerceIn(0.01f, 1f)

        lp.screenBrightness = bright; window.attributes = lp
        showGestureHUD("Brightness: ${(bright * 100).toInt()}%")
    }

    /**
     * The step scales the drag so that half the screen height covers the full range. With a
     * maximum of 15 on a 1080-px screen, a 54-px drag gives 0.05 × 30 = 1.5, which truncates to 1.
     * The flags value 0 changes the volume without showing the system volume panel.
     */
    private fun adjustVolume(distanceY: Float) {
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); val curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val delta = (distanceY / resources.displayMetrics.heightPixels * maxVol * 2).toInt()
        val newVol = (curVol + delta).coerceIn(0, maxVol)
        // The message shows the level as a percentage, so 7 of 15 reads as 46%.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0); showGestureHUD("Volume: ${(newVol.toFloat() / maxVol * 100).toInt()}%")
    }

    /**
     * Only shows the message; hiding it is left to the delayed post in the touch listener.
     */
    private fun showGestureHUD(text: String) { layoutGesture?.visibility = View.VISIBLE; tvGestureStatus?.text = text }
    /**
     * The callback is tied to this activity's lifecycle, and back simply closes the player.
     */
    private fun setupBackPressed() { onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { finish() } }) }



    /**
     * Stops the clock loop, pauses without releasing the player and stores the position while the
     * activity still has its state.
     */
    override fun onPause() { super.onPause(); timeHandler.removeCallbacks(clockRunnable); player?.playWhenReady = false; savePlaybackPosition() }

    /**
     * Saves only movies and series, and only when a String STREAM_ID extra exists; an Int one
     * reads as "" and nothing is written. The row holds the id, shown title, icon, position in ms,
     * type and category, and the DAO call runs on the IO dispatcher.
     */
    private fun savePlaybackPosition() {
        if ((streamType == "VOD" || streamType == "SERIES") && player != null) {
            val pos = player?.currentPosition ?: 0L; val id = intent.getStringExtra("STREAM_ID") ?: ""; val name = txtPlayerMovieName.text.toString(); val icon = intent.getStringExtra("STREAM_ICON") ?: ""; val cat = intent.getStringExtra("CATEGORY_ID") ?: ""
            if (id.isNotEmpty()) { val recent = RecentlyWatched(id, name, icon, pos, if (streamType == "VOD") "VOD" else "SERIES", cat); lifecycleScope.launch(Dispatchers.IO) { AppDatabase.getDatabase(this@LivePlayerActivity).recentlyWatchedDao().insertOrUpdate(recent) } }
        }
    }
    override fun onStop() { super.onStop() }
    /**
     * Clears every pending clock and handler message, saves the position again, then releases the
     * enhancer before the player. Any exception during cleanup is ignored.
     */
    override fun onDestroy() { super.onDestroy(); timeHandler.removeCallbacksAndMessages(null); try { savePlaybackPosition(); loudnessEnhancer?.release(); player?.release() } catch (_: Exception) { } }
}
