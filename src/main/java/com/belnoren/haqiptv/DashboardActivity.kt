/*
 * Runs the main screen after sign-in. It hides the system bars, shows the signed-in profile with
 * its expiry, a premium or trial status line, a live clock, a scrolling ticker and a web-page
 * notification bar, and opens the content and tool screens from its buttons. onCreate builds the
 * shared SessionManager and IPTVSyncManager first, then binds views and listeners. It then starts
 * background work in lifecycleScope or on the main-thread handler: an account refresh for Xtream
 * users, a server check of premium status, a periodic heartbeat job, a content sync and two
 * notification watchers. Account data lives in two places, the session user and the "UserPrefs"
 * preferences, and each of the two info dialogs reads one of them. isSyncing is the shared guard
 * that keeps sync requests from overlapping.
 */
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.XtreamAuthResponse
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.PremiumCheck
import com.belnoren.haqiptv.utils.SessionManager
import com.belnoren.haqiptv.worker.HeartbeatWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {
    /**
     * Cached session user, read once in onCreate. refreshUserInfo replaces it with a copy that
     * carries the fetched expiry date.
     */
    private var currentUser: IPTVUser? = null
    private lateinit var sessionManager: SessionManager
    /**
     * Assigned in onCreate, so nothing may read it before onCreate has run.
     */
    lateinit var syncManager: IPTVSyncManager
    /**
     * syncAllContent and syncData set this to true before they launch their work, and while it is
     * true further refresh taps return at once. This class never sets it back to false.
     */
    internal var isSyncing = false
    /**
     * One repository per activity instance. refreshUserInfo asks it for a service bound to the
     * user's server URL.
     */
    val repository = IPTVRepository()
    
    /**
     * Premium login overlay. The add button shows it; the back button, the close button and a
     * successful login in handleSuccess hide it.
     */
    private lateinit var containerPremiumLogin: View
    private lateinit var etPremiumUser: EditText
    private lateinit var etPremiumPass: EditText
    private lateinit var btnPremiumLoginSubmit: MaterialButton
    private lateinit var btnBackFromPremium: TextView
    private lateinit var btnClosePremium: ImageView

    /**
     * Created in initTTS. The language is set to US English only once the engine's init callback
     * reports SUCCESS, and onDestroy stops and shuts the engine down.
     */
    private var tts: TextToSpeech? = null
    /**
     * Main-looper handler that drives the one-second clock; onDestroy removes its callbacks.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Id of the last notification handled by observeNotifications. -1 means none yet in this
     * activity instance, so the first non-null notification from the database is handled unless
     * its own id is -1.
     */
    internal var lastShownNotificationId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while this window is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dashboard)
        
        // Hide System UI for Dashboard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the insets controller hides both bars.
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe reveal them briefly before they
            // hide again.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases use the deprecated flags, where IMMERSIVE_STICKY gives the same
            // swipe-to-peek behaviour.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        // Both managers must exist before the calls below, since the user refresh, the premium
        // status, the timestamps and the sync methods all read the session or the sync state.
        sessionManager = SessionManager(this)
        syncManager = IPTVSyncManager(this)
        currentUser = sessionManager.user

        // initViews runs first so the lateinit premium-login views are assigned before
        // handleSuccess or any listener touches them. refreshUserInfo then starts a network call
        // that can finish after refreshPremiumStatus and overwrite the expiry line that method
        // wrote.
        initViews()
        initTTS()
        refreshUserInfo()
        refreshPremiumStatus()
        scheduleHeartbeat()
        startClock()
        checkAndSyncData()
        observeNotifications()
        setupMarqueeText()
    }

    /**
     * For Xtream logins, re-authenticates against the stored server and turns user_info.exp_date,
     * a Unix time in seconds, into a yyyy-MM-dd string. For example, 86400 becomes 86,400,000 ms,
     * one day past the epoch; a missing or non-numeric value gives "Unlimited". The new value goes
     * to the database, the session and currentUser, and is then shown. Other login types and a
     * null session user return at once, and any exception is only logged.
     */
    private fun refreshUserInfo() {
        val user = currentUser ?: return
        if (user.loginType == "Xtream") {
            lifecycleScope.launch {
                try {
                    // A null server, username or password falls back to an empty string instead of
                    // skipping the call.
                    val service = repository.getService(user.serverUrl ?: "")
                    val response = service.authenticate(user.username ?: "", user.password ?: "")
                    if (response.isSuccessful) {
                        val info = response.body()?.user_info
                        if (info != null) {
                            val expiryTimestamp = info.exp_date?.toLongOrNull()
                            val expiryDate = if (expiryTimestamp != null) {
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiryTimestamp * 1000L))
                            } else "Unlimited"
                            
                            // copy keeps every other field of the user, so only the expiry changes
                            // in the database row and in the session.
                            val updatedUser = user.copy(expiryDate = expiryDate)
                            // Only the Room update runs on the IO dispatcher. The coroutine
                            // started on the main thread through lifecycleScope, so the session
                            // save and the view update after it run there.
                            withContext(Dispatchers.IO) {
                                val db = AppDatabase.getDatabase(this@DashboardActivity)
                                db.iptvUserDao().updateUser(updatedUser)
                            }
                            sessionManager.saveUser(updatedUser)
                            currentUser = updatedUser
                            
                            withContext(Dispatchers.Main) {
                                findViewById<TextView>(R.id.txt_expiry_date).text = "ID Expiry: $expiryDate"
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DASHBOARD", "Auto-refresh info failed: ${e.message}")
                }
            }
        }
    }

    private fun initTTS() {
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.US
            }
        }
    }

    /**
     * Speaks a fixed phrase. QUEUE_FLUSH drops anything still queued, so several notifications in
     * a row do not pile up speech; nothing happens while tts is null.
     */
    fun speakNotification() {
        val text = "New notification received"
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    /**
     * Loads an inline page into the WebView that polls a notification endpoint every 20 s, then
     * fills the native ticker TextView with three joined messages. If the WebView is missing, the
     * method returns before the TextView part as well.
     */
    private fun setupMarqueeText() {
        val webView = findViewById<android.webkit.WebView>(R.id.webview) ?: return
        
        // The page's polling script and its calls to the "Android" bridge need JavaScript; DOM
        // storage is enabled for the page too.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        
        // clearCache(true) also deletes disk files, so the page and its fetched data start fresh
        // each time the screen is built.
        webView.clearCache(true)
        webView.setBackgroundColor(android.graphics.Color.BLACK)
        
        // Interface ka naam "Android" rakha hai taake JS mein check kar saken
        webView.addJavascriptInterface(object {
            // SharedPreferences initialize kar rahe hain
            private val prefs = getSharedPreferences("NotifPrefs", android.content.Context.MODE_PRIVATE)

            // The page's script calls bridge methods off the main thread, so the speech call is
            // posted to the UI thread.
            @android.webkit.JavascriptInterface
            fun onNewNotification() {
                runOnUiThread { speakNotification() }
            }

            // JS se puchega ke yeh message kab pehchan pehla dekha gaya?
            @android.webkit.JavascriptInterface
            fun getFirstSeenTime(msg: String): Long {
                // The key is "first_seen_" plus the full message text, so each distinct text keeps
                // its own time. -1 tells the script the text has not been seen yet.
                return prefs.getLong("first_seen_$msg", -1L)
            }

            // JS jab bolega ke naya message hai toh yahan save hoga
            @android.webkit.JavascriptInterface
            fun saveFirstSeenTime(msg: String, time: Long) {
                // apply writes to disk asynchronously, but the value is already visible to the
                // next getFirstSeenTime in this process.
                prefs.edit().putLong("first_seen_$msg", time).apply()
            }
        }, "Android")

        // The script shows a message only within 3,600,000 ms of its first sighting. A text first
        // seen at time T stays visible for polls from T to T+3,599,999 ms and is hidden after
        // that. The same text returning later keeps its old time and stays hidden, and a negative
        // difference, from a clock set back, also hides it. Only a first sighting calls
        // onNewNotification, so speech fires once per new text.
        val htmlNotification = """
            <!DOCTYPE html>
            <html>
            <head>
                <style>
                    body { margin: 0; padding: 0; background: black; overflow: hidden; display: flex; align-items: center; }
                    #notification-bar { 
                        background: black; 
                        color: #FF8C00; 
                        padding: 0 10px; 
                        width: 100%; 
                        height: 30px;
                        display: flex;
                        align-items: center;
                        font-family: sans-serif;
                        font-weight: bold;
                        font-size: 14px;
                    }
                    marquee { width: 100%; }
                </style>
            </head>
            <body>
                <div id="notification-bar" style="display: none;">
                    <marquee id="marquee-text" scrollamount="2" behavior="scroll" direction="left"></marquee>
                </div>

                <script>
                    function checkNotifications() {
                        fetch('https://stream-portal.example/player-control/get_notifications.php')
                            .then(response => response.json())
                            .then(data => {
                                const bar = document.getElementById('notification-bar');
                                const marquee = document.getElementById('marquee-text');
                                
                                if(data.status === "success" && data.message !== "" && window.Android) {
                                    const now = Date.now();
                                    const msg = data.message;
                                    
                                    // Android se pucho is message ka time kya hai
                                    let firstSeen = window.Android.getFirstSeenTime(msg);
                                    
                                    if (firstSeen == -1) {
                                        // Pehli baar dekha hai, save kero
                                        firstSeen = now;
                                        window.Android.saveFirstSeenTime(msg, now);
                                        window.Android.onNewNotification();
                                    }

                                    // Check if 1 hour (3600,000 ms) passed
                                    const diff = now - firstSeen;
                                    if (diff >= 0 && diff < 3600000) {
                                        marquee.textContent = "🔔 Notification: " + msg;
                                        bar.style.display = 'flex';
                                    } else {
                                        bar.style.display = 'none'; // Expired or time manipulated
                                    }
                                } else {
                                    bar.style.display = 'none';
                                }
                            })
                            .catch(err => console.error('Fetch Error:', err));
                    }
                    setInterval(checkNotifications, 20000); // Check every 20 seconds
                    checkNotifications();
                </script>
            </body>
            </html>
        """.trimIndent()

        // The https base URL gives the inline page a real origin for its fetch call instead of a
        // data URL.
        webView.loadDataWithBaseURL("https://stream-portal.example", htmlNotification, "text/html", "UTF-8", null)
        
        val tv = findViewById<TextView>(R.id.marqueeText) ?: return
        val marqueeMsg1 = "Welcome to HAQ IPTV: Providing premium streaming services with 24/7 dedicated support. " +
                "For inquiries, contact: 0300-1234567"

        val marqueeMsg2 = "Haq IPTV: Experience high-quality entertainment with our custom player. " +
                "Reach us for support at: 0300-1234567"

        val marqueeMsg3 = "Haq IPTV: Your ultimate choice for premium digital entertainment. " +
                "Contact us: 0300-1234567"

        // The three messages are joined with "|" separators into one scrolling line.
        tv.text = "$marqueeMsg1  |  $marqueeMsg2  |  $marqueeMsg3"
        // A marquee TextView scrolls only while it is selected or focused, so both are set.
        tv.isSelected = true
        tv.requestFocus()
    }

    /**
     * Re-posts itself 1000 ms after each run, giving a once-a-second clock until onDestroy removes
     * it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            handler.postDelayed(this, 1000)
        }
    }

    private fun startClock() {
        handler.post(clockRunnable)
    }

    private fun updateDateTime() {
        val tvDateTime = findViewById<TextView>(R.id.tvDateTime)
        // Builds a new formatter on each tick, using 24-hour hours and the device locale's month
        // names.
        val sdf = SimpleDateFormat("MMM dd, yyyy  HH:mm:ss", Locale.getDefault())
        tvDateTime.text = sdf.format(Date())
    }

    /**
     * Stops speech, frees the engine and removes the pending clock post so the handler no longer
     * refers to this activity. The lifecycle cancels lifecycleScope coroutines by itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        tts?.stop()
        tts?.shutdown()
        handler.removeCallbacks(clockRunnable)
    }

    private fun checkAndSyncData() {
        syncAllContent()
    }

    /**
     * Skipped while a sync is running or when there is no session user. Otherwise it collects the
     * status card, the percentage text and the three overlay and progress-bar views, and hands
     * them with the user to the suspending six-argument syncAllContent overload in lifecycleScope.
     */
    private fun syncAllContent() {
        // Only one sync starts while isSyncing is true. The flag is set only once there is a user
        // to sync, so a sync without one never leaves it set.
        if (isSyncing) return
        val user = sessionManager.user ?: return
        isSyncing = true
        
        val cardSyncProgress = findViewById<View>(R.id.cardSyncProgress)
        val tvSyncPercentage = findViewById<TextView>(R.id.tvSyncPercentage)
        
        // Both lists use the same order, Live, Movies, Series, so entry i of each belongs to the
        // same section.
        val overlays = listOf(
            findViewById<View>(R.id.layoutLiveDownloadOverlay),
            findViewById<View>(R.id.layoutMoviesDownloadOverlay),
            findViewById<View>(R.id.layoutSeriesDownloadOverlay)
        )
        val progressBars = listOf(
            findViewById<android.widget.ProgressBar>(R.id.pbLive),
            findViewById<android.widget.ProgressBar>(R.id.pbMovies),
            findViewById<android.widget.ProgressBar>(R.id.pbSeries)
        )
        
        lifecycleScope.launch {
            syncAllContent(cardSyncProgress, tvSyncPercentage, overlays, progressBars, this@DashboardActivity, user)
        }
    }

    /**
     * Syncs one content type: "LIVE", "VOD" or "SERIES" picks that section's overlay, progress bar
     * and label. Any other string leaves all three null, but the guard is still set and
     * runSyncData is still launched with the null views.
     */
    private fun syncData(type: String) {
        if (isSyncing) return
        val user = sessionManager.user ?: return
        isSyncing = true
        
        val overlay = when(type) {
            "LIVE" -> findViewById<View>(R.id.layoutLiveDownloadOverlay)
            "VOD" -> findViewById<View>(R.id.layoutMoviesDownloadOverlay)
            "SERIES" -> findViewById<View>(R.id.layoutSeriesDownloadOverlay)
            else -> null
        }
        
        val pb = when(type) {
            "LIVE" -> findViewById<android.widget.ProgressBar>(R.id.pbLive)
            "VOD" -> findViewById<android.widget.ProgressBar>(R.id.pbMovies)
            "SERIES" -> findViewById<android.widget.ProgressBar>(R.id.pbSeries)
            else -> null
        }

        val tvOverlay = when(type) {
            "LIVE" -> findViewById<TextView>(R.id.tvLiveTvOverlay)
            "VOD" -> findViewById<TextView>(R.id.tvMoviesOverlay)
            "SERIES" -> findViewById<TextView>(R.id.tvSeriesOverlay)
            else -> null
        }

        overlay?.visibility = View.VISIBLE
        pb?.visibility = View.VISIBLE
        tvOverlay?.text = "Downloading..."
        
        lifecycleScope.launch {
            runSyncData(type, user, overlay, pb)
        }
    }

    /**
     * Reads each type's last-sync time under its own key and the user's id, and shows it as
     * yyyy-MM-dd HH:mm. A value of 0 or less, as for a type never synced, shows "--".
     */
    fun updateSyncTimestamps() {
        val user = sessionManager.user ?: return
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        
        val liveTime = syncManager.getLastSyncTime("last_channels_sync_time", user.id)
        val moviesTime = syncManager.getLastSyncTime("last_movies_sync_time", user.id)
        val seriesTime = syncManager.getLastSyncTime("last_series_sync_time", user.id)
        
        findViewById<TextView>(R.id.tvUpdateLive).text = if (liveTime > 0) "Last updated: ${sdf.format(Date(liveTime))}" else "Last updated: --"
        findViewById<TextView>(R.id.tvUpdateMovies).text = if (moviesTime > 0) "Last updated: ${sdf.format(Date(moviesTime))}" else "Last updated: --"
        findViewById<TextView>(R.id.tvUpdateSeries).text = if (seriesTime > 0) "Last updated: ${sdf.format(Date(seriesTime))}" else "Last updated: --"
    }

    /**
     * Pops up the subscription choices. Each known item opens its page through ACTION_VIEW and an
     * unknown id does nothing; the listener returns true so the click counts as handled either
     * way.
     */
    private fun showSubscriptionMenu(view: View) {
        val popup = PopupMenu(this, view, Gravity.NO_GRAVITY, 0, R.style.CustomPopupMenu)
        popup.menuInflater.inflate(R.menu.menu_get_subscription, popup.menu)
        
        // Ensure text color is white for all items
        for (i in 0 until popup.menu.size()) {
            // A white ForegroundColorSpan over the whole title overrides whatever text colour the
            // popup style would give.
            val item = popup.menu.getItem(i)
            val spanString = android.text.SpannableString(item.title.toString())
            spanString.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.WHITE), 0, spanString.length, 0)
            item.title = spanString
        }

        popup.setOnMenuItemClickListener { menuItem ->
            val url = when (menuItem.itemId) {
                R.id.menu_opplex -> "https://stream-portal.example/packages/"
                R.id.menu_boss -> "https://stream-portal.example/boss-iptv/"
                R.id.menu_rolex -> "https://stream-portal.example/rolex-iptv/"
                R.id.menu_geo -> "https://stream-portal.example/geo-iptv/"
                R.id.menu_starshare -> "https://stream-portal.example/starshare-iptv/"
                else -> ""
            }
            if (url.isNotEmpty()) {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    // startActivity throws when no app can open the link, and this toast reports
                    // it instead of letting the activity crash.
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            true
        }
        popup.show()
    }

    /**
     * Schedules HeartbeatWorker every 15 minutes, the shortest period WorkManager allows, with the
     * stored email and the device's ANDROID_ID as input. Without a stored email nothing is
     * scheduled. KEEP leaves an already enqueued "HeartbeatTask" untouched, so reopening the
     * dashboard neither resets its timer nor replaces its first input data.
     */
    private fun scheduleHeartbeat() {
        val sharedPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        
        val email = sharedPrefs.getString("email", "") ?: ""

        if (email.isEmpty()) return

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val data = Data.Builder()
            .putString("email", email) 
            .putString("device_id", androidId)     
            .build()

        val workRequest = PeriodicWorkRequestBuilder<HeartbeatWorker>(
            15, TimeUnit.MINUTES
        ).setInputData(data).build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "HeartbeatTask",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    /**
     * Wires every dashboard button. Navigation buttons start their activities, and all three
     * refresh buttons start a full sync rather than one for their own section. Catch-up reuses
     * LiveTvActivity with a "MODE" extra of "CATCHUP".
     */
    private fun initViews() {
        
        findViewById<View>(R.id.btn_switch_user).setOnClickListener {
            val intent = Intent(this, ListUsersActivity::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.iv_avatar).setOnClickListener {
            showAccountInfoDialog()
        }
        
        findViewById<View>(R.id.iv_dashboard_settings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        
        findViewById<View>(R.id.btn_top_get_subscription).setOnClickListener {
            showSubscriptionMenu(it)
        }

        findViewById<View>(R.id.btn_top_get_premium).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://stream-portal.example/haq-iptv-player/"))
            startActivity(intent)
        }

        findViewById<View>(R.id.btn_top_whatsapp_support).setOnClickListener {
            // The catch covers the case where no app can open the link; the toast text assumes the
            // messaging app is missing.
            try {
                // Redirecting to the specific WhatsApp support number
                val url = "https://api.whatsapp.com/send?phone=923001234567&text=Hello Support, I need help with Haq IPTV."
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                intent.data = android.net.Uri.parse(url)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<View>(R.id.cardLiveTv).setOnClickListener {
            startActivity(Intent(this, LiveTvActivity::class.java))
        }
        
        findViewById<View>(R.id.cardMovies).setOnClickListener {
            startActivity(Intent(this, MoviesActivity::class.java))
        }
        
        findViewById<View>(R.id.cardSeries).setOnClickListener {
            startActivity(Intent(this, SeriesActivity::class.java))
        }

        findViewById<View>(R.id.btn_live_with_epg).setOnClickListener {
            startActivity(Intent(this, LiveEpgActivity::class.java))
        }

        findViewById<View>(R.id.btnMultiScreen).setOnClickListener {
            startActivity(Intent(this, MultiScreenActivity::class.java))
        }

        findViewById<View>(R.id.btnCatchUp).setOnClickListener {
            val intent = Intent(this, LiveTvActivity::class.java).apply {
                putExtra("MODE", "CATCHUP")
            }
            startActivity(intent)
        }

        // containerPremiumLogin is assigned further down this method. The lambda only runs on a
        // click after initViews has finished, so the lateinit field is set by then.
        findViewById<View>(R.id.btn_action_add).setOnClickListener {
            containerPremiumLogin.visibility = View.VISIBLE
        }

        findViewById<View>(R.id.btn_action_info).setOnClickListener {
            showPremiumAccountInfoDialog()
        }

        findViewById<View>(R.id.btnRefreshLive).setOnClickListener { syncAllContent() }
        findViewById<View>(R.id.btnRefreshMovies).setOnClickListener { syncAllContent() }
        findViewById<View>(R.id.btnRefreshSeries).setOnClickListener { syncAllContent() }

        containerPremiumLogin = findViewById(R.id.containerPremiumLogin)
        etPremiumUser = findViewById(R.id.etPremiumUser)
        etPremiumPass = findViewById(R.id.etPremiumPass)
        btnPremiumLoginSubmit = findViewById(R.id.btnPremiumLoginSubmit)
        btnBackFromPremium = findViewById(R.id.btnBackFromPremium)
        btnClosePremium = findViewById(R.id.btnClosePremium)

        btnBackFromPremium.setOnClickListener { containerPremiumLogin.visibility = View.GONE }
        btnClosePremium.setOnClickListener { containerPremiumLogin.visibility = View.GONE }
        
        // Both fields are trimmed before the empty check, so input of only spaces counts as empty.
        btnPremiumLoginSubmit.setOnClickListener {
            val user = etPremiumUser.text.toString().trim()
            val pass = etPremiumPass.text.toString().trim()
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                performPremiumLogin(user, pass)
            } else {
                Toast.makeText(this, "Enter credentials", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Starts two watchers. The first collects the latest-notification flow and speaks once per new
     * id. The second, after a 10 s wait, passes the first emission of the full notification list
     * to updateLatestNotification every 10 s. Both stop when lifecycleScope is cancelled on
     * destroy.
     */
    private fun observeNotifications() {
        // Auto Notification System Observer
        val db = AppDatabase.getDatabase(this)
        lifecycleScope.launch {
            db.notificationDao().getLatestNotification().collect { notification ->
                notification?.let {
                    // Check if we've already shown this ID in this session
                    if (it.id != lastShownNotificationId) {
                        lastShownNotificationId = it.id
                        showAutoNotificationDialog(it.title ?: "", it.message ?: "")
                        speakNotification() // Speak automatically when a new background notification is detected
                    }
                }
            }
        }

        // Show latest notification every 10 seconds, starting after 10 seconds
        lifecycleScope.launch {
            delay(10000)
            // first() takes a single snapshot each round instead of keeping a second collector
            // open.
            while (true) {
                withContext(Dispatchers.Main) {
                    updateLatestNotification(db.notificationDao().getAllNotifications().first())
                }
                delay(10000)
            }
        }
    }

    private fun showAutoNotificationDialog(title: String, message: String) {
        // Auto notification pop-ups are disabled
    }

    /**
     * Logs only the user name, never the password, then runs the login operation in
     * lifecycleScope.
     */
    private fun performPremiumLogin(user: String, pass: String) {
        val cleanUser = user.trim()
        val cleanPass = pass.trim()
        Log.d("PREMIUM_LOGIN", "Login Request -> email: '$cleanUser'")

        lifecycleScope.launch {
            performLoginOperation(cleanUser, cleanPass)
        }
    }

    /**
     * Reads account fields from the first non-null of userData, user_info and data, and stores
     * them in "UserPrefs" with defaults. For example, when both max_conn and max_connections are
     * missing, "1" is saved; expiry and activation are saved as null when neither of their source
     * fields exists. It then marks the account logged in and activated, hides the login panel and
     * re-renders the status line.
     */
    fun handleSuccess(response: XtreamAuthResponse) {
        // Robust mapping: Check userData, user_info, or data
        val userInfo = response.userData ?: response.user_info ?: response.data
        
        // 1. Tamam details SharedPreferences mein save karein taake sahi se nazar ayen
        val sharedPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // The apply() inside this scope is the Editor's apply, which commits the edits
        // asynchronously.
        sharedPrefs.edit().apply {
            putString("username", userInfo?.username ?: "Premium User")
            putString("email", userInfo?.user_email ?: userInfo?.email ?: "")
            putString("expiry_date", userInfo?.expiryDate ?: userInfo?.exp_date)
            putString("max_connections", userInfo?.max_conn ?: userInfo?.max_connections ?: "1")
            putString("active_connections", userInfo?.active_conn ?: userInfo?.active_connections ?: "0")
            putString("activation_date", userInfo?.activationDate ?: userInfo?.created_at)
            putBoolean("isLoggedIn", true)
            putBoolean("is_activated", true) // FORCE ACTIVATION AFTER LOGIN
            apply()
        }

        Toast.makeText(this, "Welcome ${userInfo?.username ?: "Premium User"}!", Toast.LENGTH_SHORT).show()
        containerPremiumLogin.visibility = View.GONE
        refreshPremiumStatus()
    }

    /**
     * Renders the user line, the expiry and the status. Premium gives green text and hides the
     * premium button. An active trial shows 3 minus the days used, so 1 day used gives "2 days
     * left". Otherwise the text is red, and both the status line and the button open the support
     * chat through PremiumCheck. The method ends by refreshing the sync timestamps.
     */
    private fun refreshPremiumStatus() {
        val user = sessionManager.user
        val isPremium = PremiumCheck.isPremium(this)
        // Only the premium state starts the server check, and a refusal calls back into this
        // method.
        if (isPremium) verifyPremiumStatusFromServer()

        val daysUsed = PremiumCheck.getDaysSinceInstall(this)
        val trialActive = PremiumCheck.isTrialActive(this)
        val tvStatus = findViewById<TextView>(R.id.tvTrialStatus)
        val tvExpiry = findViewById<TextView>(R.id.txt_expiry_date)
        val tvUser = findViewById<TextView>(R.id.txt_logged_in_user)
        val tvGetPremium = findViewById<TextView>(R.id.tvGetPremium)

        // Update User Info
        tvUser.text = "Logged in: ${user?.profileName ?: "Guest"}"
        // Shows the session user's stored expiry, which refreshUserInfo may replace later.
        tvExpiry.text = "ID Expiry: ${user?.expiryDate ?: "N/A"}"

        if (isPremium) {
            tvStatus.text = "Premium Active"
            tvStatus.setTextColor(android.graphics.Color.GREEN)
            tvGetPremium.visibility = View.GONE
        } else if (trialActive) {
            val daysLeft = 3 - daysUsed
            tvStatus.text = "Trial Active ($daysLeft days left)"
            tvStatus.setTextColor(android.graphics.Color.YELLOW)
            tvGetPremium.visibility = View.GONE
        } else {
            tvStatus.text = "Trial Expired (Required Premium Access)"
            tvStatus.setTextColor(android.graphics.Color.RED)
            tvStatus.setOnClickListener {
                PremiumCheck.openWhatsApp(this)
            }
            tvGetPremium.visibility = View.VISIBLE
            tvGetPremium.text = "Get Premium Access"
            tvGetPremium.setOnClickListener {
                PremiumCheck.openWhatsApp(this)
            }
        }

        updateSyncTimestamps()
    }

    /**
     * Checks the stored email and premium_password with the server on the IO dispatcher. If either
     * value is empty no check runs, and a valid answer changes nothing.
     */
    private fun verifyPremiumStatusFromServer() {
        val sharedPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val email = sharedPrefs.getString("email", "") ?: ""
        val password = sharedPrefs.getString("premium_password", "") ?: ""

        if (email.isNotEmpty() && password.isNotEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val isValid = PremiumCheck.verifyWithServer(email, password)
                if (!isValid) {
                    // A refusal ends premium, so the second render shows the trial status and does
                    // not start this check again.
                    sharedPrefs.edit().putBoolean("is_activated", false).apply()
                    withContext(Dispatchers.Main) {
                        refreshPremiumStatus()
                    }
                }
            }
        }
    }

    private fun openWhatsApp(msg: String) {
        PremiumCheck.openWhatsApp(this, msg)
    }

    /**
     * Builds the account dialog from "UserPrefs". Without is_activated it shows a trial account
     * whose expiry is the first launch plus 259,200,000 ms (3 × 24 × 60 × 60 × 1000). A missing
     * first_launch_timestamp defaults to now, so the trial then shows a full 72 hours left. With
     * is_activated it shows the saved premium fields and works out the expiry below.
     */
    private fun showPremiumAccountInfoDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_account_info, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val isPremium = prefs.getBoolean("is_activated", false)

        val tvUsername = dialogView.findViewById<TextView>(R.id.tvInfoUsername)
        val tvEmail = dialogView.findViewById<TextView>(R.id.tvInfoEmail)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tvInfoStatus)
        val tvExpiry = dialogView.findViewById<TextView>(R.id.tvInfoExpiry)
        val tvMaxConnections = dialogView.findViewById<TextView>(R.id.tvInfoMaxConnections)
        val tvActiveConnections = dialogView.findViewById<TextView>(R.id.tvInfoActiveConnections)
        val tvPackage = dialogView.findViewById<TextView>(R.id.tvInfoPackage)
        val sdf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        val currentTime = System.currentTimeMillis()

        if (!isPremium) {
            // TRIAL MODE LOGIC
            val trialPrefs = getSharedPreferences("HaqTrialPrefs", MODE_PRIVATE)
            val firstLaunchTime = trialPrefs.getLong("first_launch_timestamp", currentTime)
            val trialDurationMs = 3 * 24 * 60 * 60 * 1000L // 72 Hours
            val expiryTime = firstLaunchTime + trialDurationMs

            tvUsername.text = "Guest User"
            tvEmail.text = "Trial Account"
            tvMaxConnections.text = "1" // Trial uses 1 session
            tvActiveConnections.text = "1" // Device is active in trial
            tvExpiry.text = sdf.format(Date(expiryTime))
            
            if (currentTime > expiryTime) {
                tvStatus.text = "Expired"
                tvStatus.setTextColor(android.graphics.Color.RED)
                tvPackage.text = "Trial (Expired)"
            } else {
                tvStatus.text = "Active"
                tvStatus.setTextColor(android.graphics.Color.GREEN)
                tvPackage.text = "Trial"
            }
        } else {
            // PREMIUM MODE LOGIC
            val username = prefs.getString("username", "Premium User")
            val email = prefs.getString("email", "N/A")
            val expiryDate = prefs.getString("expiry_date", "Unlimited")
            val maxConnections = prefs.getString("max_connections", "1")
            val activeConnections = prefs.getString("active_connections", "0")
            val packageType = prefs.getString("account_type", "Premium")

            tvUsername.text = username
            tvEmail.text = email
            tvPackage.text = packageType
            tvMaxConnections.text = maxConnections
            tvActiveConnections.text = activeConnections

            var isExpired = false
            var handled = false

            // expiry_date may hold Unix seconds or a yyyy-MM-dd string. "86400" becomes 86,400,000
            // ms, which is past, so the account shows Expired. "0" is not above zero, so it takes
            // the string path, is shown as "0" and stays Active because it does not parse as a
            // date. Empty, "null" or "Unlimited" show "Unlimited".
            try {
                // Check if expiryDate is a Unix timestamp in seconds
                val timestamp = expiryDate?.toLongOrNull()
                if (timestamp != null && timestamp > 0) {
                    val expiryTimeMillis = timestamp * 1000L
                    tvExpiry.text = sdf.format(Date(expiryTimeMillis))
                    if (currentTime > expiryTimeMillis) isExpired = true
                    handled = true
                }
                
                if (!handled) {
                    if (expiryDate == null || expiryDate.isEmpty() || expiryDate == "null" || expiryDate == "Unlimited") {
                        tvExpiry.text = "Unlimited"
                    } else {
                        // Try parsing as Date String (yyyy-MM-dd)
                        tvExpiry.text = expiryDate
                        try {
                            val sdfLow = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            // A parsed date is midnight at the start of that day, so the account
                            // already counts as expired on the expiry day itself.
                            val date = sdfLow.parse(expiryDate)
                            if (date != null && currentTime > date.time) {
                                isExpired = true
                            }
                        } catch (e: Exception) {
                            // Not a parsable date; the raw text stays shown
                        }
                    }
                }
            } catch (e: Exception) {
                tvExpiry.text = expiryDate ?: "Unlimited"
            }

            // Final Status Decision
            if (isExpired) {
                tvStatus.text = "Expired"
                tvStatus.setTextColor(android.graphics.Color.RED)
                tvPackage.text = "$packageType (Expired)"
            } else {
                tvStatus.text = "Active"
                tvStatus.setTextColor(android.graphics.Color.GREEN)
            }
        }

        dialogView.findViewById<Button>(R.id.btnDialogOk).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.btnDialogLogout).setOnClickListener {
            dialog.dismiss()
            logoutUser()
        }
        dialog.show()
    }

    /**
     * Full-screen dialog for the session user. It shows the stored username and expiry at once and
     * colours the status red or green from a yyyy-MM-dd expiry. For Xtream users it then fetches
     * fresh details into the same views. "Unlimited", "N/A", null or an unparsable expiry leave
     * the status at "Active" with no colour set.
     */
    private fun showAccountInfoDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_user_info, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            .setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Refresh local user object
        val freshUser = sessionManager.user

        val tvUsername = dialogView.findViewById<TextView>(R.id.tv_username)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tv_status)
        val tvExpiry = dialogView.findViewById<TextView>(R.id.tv_expiry)
        val tvTrial = dialogView.findViewById<TextView>(R.id.tv_trial)
        val tvActiveCons = dialogView.findViewById<TextView>(R.id.tv_active_cons)
        val tvActivation = dialogView.findViewById<TextView>(R.id.tv_activation)
        val tvMaxCons = dialogView.findViewById<TextView>(R.id.tv_max_cons)
        val btnRefresh = dialogView.findViewById<Button>(R.id.btn_refresh_info)
        val btnBack = dialogView.findViewById<ImageButton>(R.id.btnBack)

        // Set Date & Time
        val tvTime = dialogView.findViewById<TextView>(R.id.tvDialogTime)
        val tvDate = dialogView.findViewById<TextView>(R.id.tvDialogDate)
        val timeSdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val dateSdf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        tvTime.text = timeSdf.format(Date())
        tvDate.text = dateSdf.format(Date())

        // Initial Display
        tvUsername.text = freshUser?.username ?: "Guest"
        tvExpiry.text = freshUser?.expiryDate ?: "Unlimited"
        tvTrial.text = "No"
        tvStatus.text = "Active"

        // Expiry Color Check (Quick check)
        val expiry = freshUser?.expiryDate
        if (expiry != null && expiry != "Unlimited" && expiry != "N/A") {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = sdf.parse(expiry)
                // Date().after(date) is true from midnight of the expiry day onward, so an expiry
                // of today already shows Expired.
                if (date != null && Date().after(date)) {
                    tvStatus.text = "Expired"
                    tvStatus.setBackgroundColor(android.graphics.Color.RED)
                } else {
                    tvStatus.text = "Active"
                    tvStatus.setBackgroundColor(android.graphics.Color.parseColor("#2E7D32"))
                }
            } catch (e: Exception) {}
        }

        // Fetch fresh account info from the API for Xtream users
        fun fetchFreshInfo() {
            // The eight-argument call inside resolves to the other fetchFreshInfo overload, not to
            // this local function, because the parameter lists differ. Missing or non-Xtream users
            // are skipped.
            if (freshUser != null && freshUser.loginType == "Xtream") {
                lifecycleScope.launch {
                    fetchFreshInfo(
                        this@DashboardActivity, freshUser, tvUsername, tvExpiry, tvTrial,
                        tvActiveCons, tvMaxCons, tvActivation
                    )
                }
            }
        }

        fetchFreshInfo()

        btnRefresh.setOnClickListener {
            fetchFreshInfo()
            // The toast shows at once, before fetchFreshInfo has finished.
            Toast.makeText(this, "Information Refreshed", Toast.LENGTH_SHORT).show()
        }

        btnBack.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Clears only "UserPrefs" and the session, then starts MainActivity. NEW_TASK with CLEAR_TASK
     * removes every activity in the task, this one included, so Back cannot return here.
     */
    fun logoutUser() {
        // 1. Clear the session's SharedPreferences; the trial keeps counting from the first launch
        getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().clear().apply()
        
        // 2. Clear SessionManager
        sessionManager.logout()

        // 3. Redirect to MainActivity
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
