/*
 * Serves as the entry screen: it either forwards an existing session straight to the dashboard or
 * shows one layout whose panels (dashboard choices, M3U playlist setup, device data, Xtream login,
 * single stream, user list) are switched by showView. Launch and new intents are checked for
 * notification extras and edit-mode flags. In edit mode the stored user is loaded from the Room
 * database into the matching form. The id of editingUser, or 0 when no user is being edited, is
 * passed to the save and login paths. Saving, logging in, syncing and notification storage are
 * handed to helper functions that receive this activity, which is why several members are
 * internal. Playlist text is downloaded or read, then parseAndSaveToDatabase sorts its entries
 * into live, movie and series caches by category name.
 */
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belnoren.haqiptv.adapters.UserAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.CachedCategory
import com.belnoren.haqiptv.data.local.CachedChannel
import com.belnoren.haqiptv.data.local.CachedMovie
import com.belnoren.haqiptv.data.local.CachedSeries
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.RetrofitClient
import com.belnoren.haqiptv.data.remote.XtreamApiService
import com.belnoren.haqiptv.utils.M3UParser
import com.belnoren.haqiptv.utils.SessionManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    internal val TAG = "MainActivity"
    /**
     * Lazy, so it is built on first use inside onCreate, after the activity is attached as a
     * Context.
     */
    internal val sessionManager by lazy { SessionManager(this) }
    internal val db by lazy { AppDatabase.getDatabase(this) }

    /**
     * Assigned in onCreate only on the path that inflates the layout; when onCreate redirects to
     * the dashboard they stay unset.
     */
    private lateinit var containerDashboard: View
    private lateinit var containerPlaylistSetup: View
    private lateinit var containerDeviceData: View
    private lateinit var containerXtreamLogin: View
    private lateinit var containerSingleStream: View
    private lateinit var containerListUsers: View

    private lateinit var rootLayout: androidx.constraintlayout.widget.ConstraintLayout
    /**
     * Set when edit mode loads a user by id, and cleared when showView returns to the dashboard
     * panel; its id selects the record passed to the save paths.
     */
    internal var editingUser: IPTVUser? = null
    internal lateinit var userAdapter: UserAdapter

    /**
     * Registered as a field initializer so it exists before the activity starts. A cancelled pick
     * gives a null uri and is ignored. With the playlist panel open, the content URI string is
     * only placed in the path field for a later save; otherwise the file is parsed at once.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            if (containerPlaylistSetup.visibility == View.VISIBLE) {
                findViewById<EditText>(R.id.etM3uPath).setText(it.toString())
            } else {
                handleLocalM3U(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on while this activity is shown
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Handle notification extras carried by the launch intent, once: a recreated activity
        // keeps the same intent.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        // Edit mode is accepted under any of three extra spellings.
        val isEdit = intent.getBooleanExtra("EDIT_MODE", false) || 
                     intent.getStringExtra("action_mode") == "edit" || 
                     intent.getBooleanExtra("is_edit_mode", false)

        // Only auto-redirect if user exists AND we are NOT in edit mode AND NOT coming from profile switch
        val fromProfileSwitch = intent.getBooleanExtra("FROM_PROFILE_SWITCH", false)
        // Redirect only when a session user exists and the intent asks for neither an edit nor a
        // profile switch; returning before setContentView means the redirect path never inflates
        // the layout.
        if (sessionManager.getUser() != null && !fromProfileSwitch && !isEdit) {
            navigateToDashboard()
            return
        }

        setContentView(R.layout.activity_main)

        rootLayout = findViewById(R.id.rootLayout)
        containerDashboard = findViewById(R.id.containerDashboard)
        containerPlaylistSetup = findViewById(R.id.containerPlaylistSetup)
        containerDeviceData = findViewById(R.id.containerDeviceData)
        containerXtreamLogin = findViewById(R.id.containerXtreamLogin)
        containerSingleStream = findViewById(R.id.containerSingleStream)
        containerListUsers = findViewById(R.id.containerListUsers)

        // All listeners are attached before the first showView call. setupUserList also starts
        // watching the user table.
        setupDashBoardButtons()
        setupSecondaryButtons()
        setupPlaylistSetup()
        setupXtreamLoginExtras()
        setupTermsLink()
        setupUserList()
        
        // Handle edit mode if triggered
        if (isEdit) {
            handleEditMode(intent)
        } else {
            showView(R.id.containerDashboard)
        }
    }

    /**
     * Reads from the given intent, or from the activity's current intent when none is passed.
     */
    private fun handleEditMode(currentIntent: Intent? = null) {
        val targetIntent = currentIntent ?: intent
        val isEdit = targetIntent.getBooleanExtra("EDIT_MODE", false) || 
                     targetIntent.getStringExtra("action_mode") == "edit" || 
                     targetIntent.getBooleanExtra("is_edit_mode", false)
        
        // The id is looked up under three keys in order, and the first one that is not -1 wins:
        // with no USER_ID and user_id=7, userId becomes 7.
        var userId = targetIntent.getIntExtra("USER_ID", -1)
        if (userId == -1) userId = targetIntent.getIntExtra("user_id", -1)
        if (userId == -1) userId = targetIntent.getIntExtra("playlist_id", -1)
        
        Log.d(TAG, "handleEditMode: isEdit=$isEdit, userId=$userId")
        
        if (isEdit) {
            // The Xtream panel is shown first; populateEditFields switches to the playlist panel
            // once the loaded user turns out to be of type M3U.
            showView(R.id.containerXtreamLogin) // Default to Xtream for edit
            if (userId != -1) {
                lifecycleScope.launch {
                    // editingUser is set even when no row matches, and in that case the form stays
                    // empty.
                    val user = db.iptvUserDao().getUserById(userId)
                    editingUser = user
                    withContext(Dispatchers.Main) {
                        user?.let { populateEditFields(it) }
                    }
                }
            } else {
                // Fall back to intent extras when no user id is given
                val name = targetIntent.getStringExtra("playlist_name")
                val url = targetIntent.getStringExtra("xtream_url")
                val user = targetIntent.getStringExtra("username")
                val pass = targetIntent.getStringExtra("password")
                if (name != null) {
                    showView(R.id.containerXtreamLogin)
                    findViewById<EditText>(R.id.etXtreamName).setText(name)
                    findViewById<EditText>(R.id.etXtreamUser).setText(user)
                    findViewById<EditText>(R.id.etXtreamPass).setText(pass)
                    findViewById<EditText>(R.id.etXtreamUrl).setText(url)
                    findViewById<MaterialButton>(R.id.btnXtreamLoginSubmit).text = "UPDATE USER"
                }
            }
        }
    }

    /**
     * Only the loginType values "Xtream" and "M3U" fill a form; any other value leaves the current
     * panel and fields as they are.
     */
    internal fun populateEditFields(user: IPTVUser) {
        if (user.loginType == "Xtream") {
            showView(R.id.containerXtreamLogin)
            findViewById<EditText>(R.id.etXtreamName).setText(user.profileName)
            findViewById<EditText>(R.id.etXtreamUser).setText(user.username)
            findViewById<EditText>(R.id.etXtreamPass).setText(user.password)
            findViewById<EditText>(R.id.etXtreamUrl).setText(user.serverUrl)
            findViewById<MaterialButton>(R.id.btnXtreamLoginSubmit).text = "UPDATE USER"
        } else if (user.loginType == "M3U") {
            showView(R.id.containerPlaylistSetup)
            findViewById<EditText>(R.id.etPlaylistName).setText(user.profileName)
            val etPath = findViewById<EditText>(R.id.etM3uPath)
            val rbFile = findViewById<RadioButton>(R.id.rbFile)
            val rbUrl = findViewById<RadioButton>(R.id.rbUrl)
            
            if (user.m3uFilePath != null) {
                // Checking the radio button fires the group listener, which clears the path field,
                // so the path must be set after the check or it would be wiped. In file mode the
                // field holds the path while hidden.
                rbFile.isChecked = true
                etPath.setText(user.m3uFilePath)
            } else {
                rbUrl.isChecked = true
                etPath.setText(user.serverUrl)
            }
            findViewById<MaterialButton>(R.id.btnAddUserPlaylist).text = "UPDATE USER"
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as the edit check in showView, see the new
        // extras.
        setIntent(intent)
        handleNotificationIntent(intent)
        
        // If the activity is already running, handle the edit mode immediately
        handleEditMode(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // No extras means nothing to store.
        val extras = intent?.extras ?: return
        // Plain title and message keys take precedence; the gcm.notification keys are used only
        // when those are absent.
        val title = extras.getString("title") ?: extras.getString("gcm.notification.title")
        val message = extras.getString("message") ?: extras.getString("gcm.notification.body")
        
        // Stored when either field has text, on the IO dispatcher.
        if (!title.isNullOrEmpty() || !message.isNullOrEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                saveIntentNotification(this@MainActivity, title, message)
            }
        }
    }

    private fun setupPlaylistSetup() {
        val etName = findViewById<EditText>(R.id.etPlaylistName)
        val etPath = findViewById<EditText>(R.id.etM3uPath)
        val rbFile = findViewById<RadioButton>(R.id.rbFile)
        val rbUrl = findViewById<RadioButton>(R.id.rbUrl)
        val btnBrowse = findViewById<View>(R.id.btnBrowseM3u)
        val btnAdd = findViewById<View>(R.id.btnAddUserPlaylist)
        val btnList = findViewById<View>(R.id.btnListUsersPlaylist)
        
        // File mode hides the text field and shows the browse button, and URL mode does the
        // reverse. The path is cleared on every switch, so a picked file URI is never submitted as
        // a URL or the other way round.
        findViewById<RadioGroup>(R.id.rgM3uType).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rbFile) {
                etPath.visibility = View.GONE
                btnBrowse.visibility = View.VISIBLE
            } else if (checkedId == R.id.rbUrl) {
                btnBrowse.visibility = View.GONE
                etPath.visibility = View.VISIBLE
                etPath.hint = "Enter M3U URL"
            }
            etPath.setText("")
        }
        
        // The picker accepts any MIME type.
        btnBrowse.setOnClickListener { filePickerLauncher.launch("*/*") }
        
        btnAdd.setOnClickListener {
            val name = etName.text.toString().trim()
            val path = etPath.text.toString().trim()
            // The type is "FILE" only when the file button is checked; any other state, including
            // neither checked, counts as "URL".
            val type = if (rbFile.isChecked) "FILE" else "URL"

            if (name.isNotEmpty() && path.isNotEmpty()) {
                // Id 0 is used when no user is being edited.
                saveM3uUser(name, path, type, editingUser?.id ?: 0)
            } else {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            }
        }
        
        btnList.setOnClickListener { showView(R.id.containerListUsers) }
    }

    private fun saveM3uUser(name: String, path: String, type: String, id: Int = 0) {
        lifecycleScope.launch(Dispatchers.IO) {
            persistM3uUser(type, path, id, name, this@MainActivity)
        }
    }

    fun switchUserAndSync(selectedUser: IPTVUser) {
        // The dialog cannot be cancelled and is shown before the sync starts; it is handed to the
        // task together with the user.
        val progressDialog = android.app.ProgressDialog(this).apply {
            setMessage("Syncing ${selectedUser.profileName} content, please wait...")
            setCancelable(false)
            show()
        }

        lifecycleScope.launch {
            SwitchUserAndSyncTask(selectedUser, progressDialog, this@MainActivity)()
        }
    }

    /**
     * Blocking network read, so it must be called off the main thread. Each line is appended with
     * "\n", which turns CRLF endings into LF and ends the text with a newline. Any failure, such
     * as a malformed URL or an error status that makes inputStream throw, yields null.
     */
    internal fun downloadM3uFromServer(urlString: String): String? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            try {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val stringBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line).append("\n")
                }
                reader.close()
                stringBuilder.toString()
            } finally {
                // Disconnects whether or not reading succeeded.
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    internal fun readLocalM3uFile(path: String): String? {
        return try {
            if (!path.startsWith("content://")) {
                val file = File(path)
                if (file.exists()) file.readText() else null
            } else {
                val uri = android.net.Uri.parse(path)
                contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns false without touching the database when parsing yields no items or any step throws.
     */
    internal suspend fun parseAndSaveToDatabase(m3uData: String, userId: Int): Boolean {
        return try {
            val playlistItems = M3UParser.parseM3uWithCategories(m3uData, userId)
            if (playlistItems.isEmpty()) return false

            val channels = mutableListOf<CachedChannel>()
            val movies = mutableListOf<CachedMovie>()
            val series = mutableListOf<CachedSeries>()
            
            val liveCats = mutableSetOf<String>()
            val vodCats = mutableSetOf<String>()
            val seriesCats = mutableSetOf<String>()

            // Ids come from list position plus one, so the third parsed item gets id 3 whichever
            // cache it lands in.
            playlistItems.forEachIndexed { index, item ->
                val catName = item.category ?: "Uncategorized"
                val catLower = catName.lowercase()
                
                // Sort items into movies, series or live channels by category name
                if (catLower.contains("movie") || catLower.contains("cinema") || catLower.contains("vod")) {
                    movies.add(CachedMovie(index + 1, item.name, item.logo, catName, "mp4", item.url))
                    vodCats.add(catName)
                } else if (catLower.contains("series") || catLower.contains("season") || catLower.contains("episode")) {
                    series.add(CachedSeries(index + 1, item.name, item.logo, catName, item.url))
                    seriesCats.add(catName)
                } else {
                    channels.add(CachedChannel(index + 1, item.name, item.logo, catName, null, item.url))
                    liveCats.add(catName)
                }
            }

            // The category name serves as both id and display name; the sets have already removed
            // duplicates within each type.
            val categories = liveCats.map { CachedCategory(it, it, "LIVE") } +
                           vodCats.map { CachedCategory(it, it, "VOD") } +
                           seriesCats.map { CachedCategory(it, it, "SERIES") }

            // Refresh cached content in DB
            db.liveStreamDao().refreshCache(channels)
            db.movieDao().refreshCache(movies)
            db.seriesDao().refreshCache(series)
            db.categoryDao().refreshAllCategories(categories)
            
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupXtreamLoginExtras() {
        val etPass = findViewById<EditText>(R.id.etXtreamPass)
        val btnToggle = findViewById<ImageButton>(R.id.btnTogglePass)
        // Local state captured by the listener; the password starts hidden.
        var isPassVisible = false

        btnToggle.setOnClickListener {
            isPassVisible = !isPassVisible
            if (isPassVisible) {
                // HideReturnsTransformationMethod shows the password as plain text.
                etPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnToggle.setImageResource(R.drawable.ic_visibility)
            } else {
                etPass.transformationMethod = PasswordTransformationMethod.getInstance()
                btnToggle.setImageResource(R.drawable.ic_visibility_off)
            }
            // Changing the transformation method moves the cursor, so it is put back at the end of
            // the text.
            etPass.setSelection(etPass.text.length)
        }

        findViewById<View>(R.id.btnListUsersXtream).setOnClickListener {
            showView(R.id.containerListUsers)
        }

        findViewById<View>(R.id.btnConnectVpn).setOnClickListener {
            // Placeholder for VPN connection logic
            Toast.makeText(this, "VPN Feature coming soon", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupDashBoardButtons() {
        findViewById<MaterialCardView>(R.id.btnPlaylist).setOnClickListener { showView(R.id.containerPlaylistSetup) }
        findViewById<MaterialCardView>(R.id.btnDeviceData).setOnClickListener { showView(R.id.containerDeviceData) }
        findViewById<MaterialCardView>(R.id.btnXtream).setOnClickListener { showView(R.id.containerXtreamLogin) }
        findViewById<MaterialCardView>(R.id.btnSingleStream).setOnClickListener { showView(R.id.containerSingleStream) }
        // Opens a separate activity, whereas the list buttons on the forms show the in-layout list
        // panel.
        findViewById<MaterialCardView>(R.id.btnListUsersMain).setOnClickListener {
            startActivity(Intent(this, ListUsersActivity::class.java))
        }
        
        // Subscription Button
        findViewById<View>(R.id.btn_top_get_subscription).setOnClickListener {
            showSubscriptionMenu(it)
        }
    }

    private fun showSubscriptionMenu(view: View) {
        val popup = androidx.appcompat.widget.PopupMenu(this, view, android.view.Gravity.NO_GRAVITY, 0, R.style.CustomPopupMenu)
        popup.menuInflater.inflate(R.menu.menu_get_subscription, popup.menu)
        
        // Apply white text color to menu items
        for (i in 0 until popup.menu.size()) {
            val item = popup.menu.getItem(i)
            val s = android.text.SpannableString(item.title.toString())
            s.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.WHITE), 0, s.length, 0)
            item.title = s
        }

        popup.setOnMenuItemClickListener { item ->
            val url = when (item.itemId) {
                R.id.menu_opplex -> "https://iptv-shop.example/packages/"
                R.id.menu_boss -> "https://iptv-shop.example/boss-iptv/"
                R.id.menu_rolex -> "https://iptv-shop.example/rolex-iptv/"
                R.id.menu_geo -> "https://iptv-shop.example/geo-iptv/"
                R.id.menu_starshare -> "https://iptv-shop.example/starshare-iptv/"
                else -> ""
            }
            // An unmatched item id gives an empty URL, and nothing is opened.
            if (url.isNotEmpty()) {
                // Starting the view intent throws when no app can handle it; the error is shown as
                // a toast.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            // Returning true marks every click as handled.
            true
        }
        popup.show()
    }

    private fun setupSecondaryButtons() {
        findViewById<MaterialButton>(R.id.btnXtreamLoginSubmit).setOnClickListener {
            // Fields are not trimmed here; only the URL is trimmed later, in performXtreamLogin.
            val name = findViewById<EditText>(R.id.etXtreamName).text.toString()
            val user = findViewById<EditText>(R.id.etXtreamUser).text.toString()
            val pass = findViewById<EditText>(R.id.etXtreamPass).text.toString()
            val url = findViewById<EditText>(R.id.etXtreamUrl).text.toString()
            if (name.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty() && url.isNotEmpty()) {
                performXtreamLogin(name, user, pass, url, editingUser?.id ?: 0)
            } else {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<MaterialButton>(R.id.btnPlaySingle).setOnClickListener {
            val url = findViewById<EditText>(R.id.etSingleStreamUrl).text.toString()
            // An empty URL is ignored without feedback.
            if (url.isNotEmpty()) {
                startActivity(Intent(this, LivePlayerActivity::class.java).apply { putExtra("STREAM_URL", url) })
            }
        }
    }

    private fun setupUserList() {
        val rvUsers = findViewById<RecyclerView>(R.id.rvUsers)
        // Picking a user stores it as the session user and leaves for the dashboard.
        userAdapter = UserAdapter(emptyList()) { user ->
            sessionManager.saveUser(user)
            navigateToDashboard()
        }
        rvUsers.adapter = userAdapter
        rvUsers.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            // Collection is tied to lifecycleScope and stops when the activity is destroyed; each
            // emitted user list is passed to showUsers.
            db.iptvUserDao().getAllUsers().collectLatest { users ->
                showUsers(this@MainActivity, rvUsers, users)
            }
        }
    }

    private fun performXtreamLogin(name: String, user: String, pass: String, url: String, id: Int = 0) {
        // Normalize URL (trim it and cut off any existing /player_api.php)
        val trimmed = url.trim()
        val cleanUrl = if (trimmed.contains("/player_api.php")) {
            trimmed.substringBefore("/player_api.php")
        } else trimmed

        val api = RetrofitClient.getClient(cleanUrl).create(XtreamApiService::class.java)
        lifecycleScope.launch {
            // Fully qualified so that it calls the package-level function and not this private
            // member of the same name.
            com.belnoren.haqiptv.performXtreamLogin(api, user, pass, this@MainActivity, id, name, cleanUrl)
        }
    }

    private fun handleLocalM3U(uri: android.net.Uri) {
        // Parsing runs on the IO dispatcher and the count is shown on the main thread; errors are
        // only logged.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    val channels = M3UParser.parse(inputStream)
                    withContext(Dispatchers.Main) { showParsedChannelCount(this@MainActivity, channels) }
                }
            } catch (e: Exception) { Log.e(TAG, "M3U Error", e) }
        }
    }

    fun navigateToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the dashboard does not
        // return here.
        finish()
    }

    private fun setupTermsLink() {
        findViewById<TextView>(R.id.tvTermsLink).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://iptv-shop.example/terms")))
        }
    }

    fun showView(viewId: Int) {
        // Edit mode counts as active while a user is loaded or either boolean edit flag is still
        // on the current intent.
        val isEdit = editingUser != null || intent.getBooleanExtra("EDIT_MODE", false) || intent.getBooleanExtra("is_edit_mode", false)
        if (viewId == R.id.containerXtreamLogin || viewId == R.id.containerPlaylistSetup) {
            if (!isEdit) {
                // Outside edit mode both submit buttons are reset to "ADD USER", undoing an
                // earlier "UPDATE USER" label.
                findViewById<MaterialButton>(R.id.btnXtreamLoginSubmit).text = "ADD USER"
                findViewById<MaterialButton>(R.id.btnAddUserPlaylist).text = "ADD USER"
            }
        } else if (viewId == R.id.containerDashboard) {
            editingUser = null
        }
        // The six panels; an id matching none of them hides them all.
        val containers = listOf(containerDashboard, containerPlaylistSetup, containerDeviceData, containerXtreamLogin, containerSingleStream, containerListUsers)
        
        // Hide branding header on the Xtream login page, show it elsewhere
        findViewById<View>(R.id.topBranding).visibility = if (viewId == R.id.containerXtreamLogin) View.GONE else View.VISIBLE

        for (container in containers) {
            container.visibility = if (container.id == viewId) View.VISIBLE else View.GONE
        }
        rootLayout.setBackgroundResource(R.drawable.bg_purple_gradient)
    }

    override fun onBackPressed() {
        // Back first returns to the dashboard panel from any other panel; only from the dashboard
        // does it leave the activity.
        if (containerDashboard.visibility != View.VISIBLE) showView(R.id.containerDashboard)
        else super.onBackPressed()
    }
}
