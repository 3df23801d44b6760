/*
 * Shows the saved IPTV profiles from the Room database and lets the user switch to, edit, delete
 * or add one. onCreate wires the list adapter's callbacks and the buttons, then starts
 * observeUsers, which hands each emitted user list to UsersCollector for as long as the activity's
 * lifecycle scope lives. Selecting a profile writes it to SessionManager and restarts the
 * dashboard as a new task. Editing and adding both open MainActivity with extras, while the panel
 * form and the delete confirmation hand their work to AddUserTask and DeleteUserTask in
 * coroutines. The private sync helpers fill the shared category, channel, movie and series caches,
 * either from an Xtream server or from M3U text read over HTTP or from storage.
 */
package com.belnoren.haqiptv

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.ProfileAdapter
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
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class ListUsersActivity : AppCompatActivity() {

    private lateinit var rvUsers: RecyclerView
    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException; it is
     * internal rather than private, so other classes in the module can reach it through the
     * activity.
     */
    internal lateinit var profileAdapter: ProfileAdapter

    /**
     * Opened on first use, and the same instance serves every DAO call in this class.
     */
    internal val db by lazy { AppDatabase.getDatabase(this) }
    internal val sessionManager by lazy { SessionManager(this) }
    /**
     * Built once, on first access, by passing ListUsersRepositoryFactory to lazy as the
     * initializer.
     */
    internal val repository by lazy(ListUsersRepositoryFactory)

    /**
     * The adapter starts with an empty list and receives rows later through observeUsers. The
     * session user's id is read only once, here, so the adapter holds whoever was active when the
     * screen opened. The three lambdas handle select, edit and delete, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_users)

        // Bind Views safely
        rvUsers = findViewById(R.id.rvUsers)

        // ✨✨ Yahan Edit Button Intent ko MainActivity (Add Playlists) par seedha bhejenge!
        profileAdapter = ProfileAdapter(
            emptyList(),
            sessionManager.getUser()?.id,
            { selectedUser -> switchUser(selectedUser) },
            { userToEdit ->
                val intent = Intent(this, MainActivity::class.java)
                // With CLEAR_TOP plus SINGLE_TOP, a MainActivity already in the back stack has the
                // screens above it cleared and gets this intent through onNewIntent instead of
                // being created again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                // DB se aaye hue asli purane credentials yahin se jayenge
                intent.putExtra("playlist_name", userToEdit.profileName)
                // An M3U profile has no server URL, so its file path or content URI travels under
                // the same key.
                intent.putExtra("xtream_url", userToEdit.serverUrl ?: userToEdit.m3uFilePath)
                intent.putExtra("username", userToEdit.username)
                intent.putExtra("password", userToEdit.password)

                // The edit flag and the profile id are each sent under two key names with the same
                // values.
                intent.putExtra("is_edit_mode", true)
                intent.putExtra("playlist_id", userToEdit.id)
                // The add button sets the same marker, so MainActivity receives it from both
                // routes.
                intent.putExtra("FROM_PROFILE_SWITCH", true)

                intent.putExtra("EDIT_MODE", true)
                intent.putExtra("USER_ID", userToEdit.id)

                startActivity(intent)
            },
            { userToDelete -> showDeleteConfirm(userToDelete) }
        )

        // The layout manager is required before any row can be laid out; the observer starts only
        // after the adapter is attached.
        rvUsers.apply {
            adapter = profileAdapter
            layoutManager = LinearLayoutManager(this@ListUsersActivity)
        }

        // Start observing Room DB live changes
        observeUsers()

        // Add User Button
        val btnAddNewUser = findViewById<Button>(R.id.btnAddUser)
        btnAddNewUser.setOnClickListener {
            // Add Playlists page (MainActivity) par bhejega naye credentials form ke saath
            val intent = Intent(this, MainActivity::class.java)
            // No edit extras are sent, so MainActivity receives only the profile-switch marker.
            intent.putExtra("FROM_PROFILE_SWITCH", true)
            startActivity(intent)
        }

        // Reseller panel form: adds an account on the panel
        findViewById<View>(R.id.btnAddPanelUser).setOnClickListener {
            // Opens the panel form dialog; it never leaves this screen.
            showAddUserCustomDialog()
        }

        // Back title tap to dismiss
        findViewById<View>(R.id.tvListUsersTitle).setOnClickListener {
            // Tapping the title closes this screen and returns to whatever is below it in the back
            // stack.
            finish()
        }
    }

    // 👇 Safe method to restart PlayerDashboard using Intent Flags
    private fun openPlayerDashboard() {
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so the dashboard
        // becomes its root and Back cannot return to an old dashboard.
        val intent = Intent(this, DashboardActivity::class.java)
        // Ye flags purane dashboard layers ko clean karke naya task shuru karenge
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish() // List closed
    }

    /**
     * Select karne par user session mein save hoga aur dashboard khulega
     */
    private fun switchUser(selectedUser: IPTVUser) {
        // The session is saved before the dashboard starts, so a dashboard that reads the session
        // on launch sees the newly chosen user.
        sessionManager.saveUser(selectedUser)
        Toast.makeText(this, "Logged in as ${selectedUser.profileName}", Toast.LENGTH_SHORT).show()
        openPlayerDashboard()
    }

    /**
     * Xtream سرور سے صارف کی تصدیق، کیٹیگریز اور سٹریمز کو مقامی کیشے میں سنک کرتا ہے۔
     * کامیابی پر true اور کسی بھی خرابی پر false واپس کرتا ہے۔
     */
    private suspend fun syncXtreamData(user: IPTVUser): Boolean {
        // Inside supervisorScope a failing async child does not cancel its parent, so its
        // exception surfaces at await and is caught below as false; the scope still waits for the
        // remaining requests before returning.
        return supervisorScope {
            try {
                val serverUrl = user.serverUrl.orEmpty()
                // Retrofit base URLs must end in a slash: a URL ending "panel" becomes "panel/",
                // and one that already ends in a slash is left unchanged.
                val baseUrl = if (serverUrl.endsWith("/")) serverUrl else "${serverUrl}/"
                val api = RetrofitClient.getClient(baseUrl).create(XtreamApiService::class.java)
                // Null credentials become empty strings, so the requests are still sent.
                val username = user.username ?: ""
                val password = user.password ?: ""

                val authResponse = api.authenticate(username, password)
                // A failed or empty authentication answer only skips the expiry update; the
                // content fetches below still run.
                if (authResponse.isSuccessful) {
                    // The user_info field is preferred, and userData is used only when it is null.
                    val userData = authResponse.body()?.let { it.user_info ?: it.userData }
                    if (userData != null) {
                        // سرور سے نکالی جانے والی اکسپائری ڈیٹ (exp_date یا expiry_date) کو یقینی بنایا گیا ہے
                        val actualExpiry = userData.expiryDate ?: userData.exp_date
                        // The same copied user, with the server's expiry, is stored in both the
                        // database and the session, so the two agree.
                        db.iptvUserDao().insertUser(user.copy(expiryDate = actualExpiry))
                        sessionManager.saveUser(user.copy(expiryDate = actualExpiry))
                    }
                }

                // تمام کیٹیگریز اور سٹریمز متوازی طور پر حاصل کرنا
                val deferredLiveCats = async { api.getLiveCategories(username, password).body()!! }
                val deferredVodCats = async { api.getVodCategories(username, password).body()!! }
                val deferredSeriesCats = async { api.getSeriesCategories(username, password).body()!! }
                
                // All six requests start before any await. A null body (an error answer) fails the
                // sync at its await, so no cache is replaced.
                val deferredLive = async { api.getLiveStreams(username, password).body()!! }
                val deferredVod = async { api.getVodStreams(username, password).body()!! }
                val deferredSeries = async { api.getSeriesStreams(username, password).body()!! }

                // Awaits run in order, so the first failure in this sequence is the one thrown.
                val liveCats = deferredLiveCats.await()
                val vodCats = deferredVodCats.await()
                val seriesCats = deferredSeriesCats.await()
                val liveStreams = deferredLive.await()
                val vodStreams = deferredVod.await()
                val seriesStreams = deferredSeries.await()

                // ڈیٹا کشید کر کے کیشے کے اندر سیفی فیڈ کرنا
                val allCats = mutableListOf<CachedCategory>()
                // Each category is tagged with its section, so one table holds the LIVE, VOD and
                // SERIES categories.
                allCats.addAll(liveCats.map { CachedCategory(it.categoryId, it.categoryName, "LIVE") })
                allCats.addAll(vodCats.map { CachedCategory(it.categoryId, it.categoryName, "VOD") })
                allCats.addAll(seriesCats.map { CachedCategory(it.categoryId, it.categoryName, "SERIES") })
                
                val allLive = liveStreams.map { CachedChannel.fromLiveStreamItem(it) }
                val allVod = vodStreams.map { CachedMovie.fromMovieItem(it) }
                val allSeries = seriesStreams.map { CachedSeries.fromSeriesItem(it) }

                // ڈیٹا بیس کیشز کا سیف رفریش
                db.categoryDao().refreshAllCategories(allCats)
                // Categories are replaced before the streams; a failure partway through leaves the
                // new categories beside the old stream caches.
                db.liveStreamDao().refreshCache(allLive)
                db.movieDao().refreshCache(allVod)
                db.seriesDao().refreshCache(allSeries)
                
                true
            } catch (e: Exception) { 
                e.printStackTrace()
                false 
            }
        }
    }

    /**
     * The request blocks the calling thread, so it must run off the main thread, or Android throws
     * NetworkOnMainThreadException. Any failure returns null.
     */
    private fun downloadM3uFromServer(urlString: String): String? {
        return try {
            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val stringBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // readLine drops the line endings, so CRLF files come back with LF only, and
                    // every line, including the last, ends in a newline.
                    stringBuilder.append(line).append("\n")
                }
                reader.close()
                stringBuilder.toString()
            } finally {
                // The connection is released whether reading succeeds or throws.
                urlConnection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun readLocalM3uFile(path: String): String? {
        return try {
            if (path.startsWith("content://")) {
                val uri = Uri.parse(path)
                this.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.bufferedReader().readText()
                }
            } else {
                val file = File(path)
                if (file.exists()) file.readText() else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The parsed entries are sorted into live, movie and series lists by keywords in their
     * category name, and all four caches are replaced. Returns false on empty input or any
     * failure.
     */
    private suspend fun parseAndSaveToDatabase(m3uData: String, userId: Int): Boolean {
        return try {
            val parsedItems = M3UParser.parseM3uWithCategories(m3uData, userId)
            // An empty parse returns before any cache is touched, so the old content stays.
            if (parsedItems.isEmpty()) return false

            val liveChannels = mutableListOf<CachedChannel>()
            val movieList = mutableListOf<CachedMovie>()
            val seriesList = mutableListOf<CachedSeries>()

            val allLiveCats = mutableSetOf<String>()
            val allVodCats = mutableSetOf<String>()
            val allSeriesCats = mutableSetOf<String>()

            // Ids are the 1-based positions in the parsed list, so the first entry gets id 1
            // whichever cache it lands in.
            parsedItems.forEachIndexed { index, item ->
                val originalCat = item.category ?: "Uncategorized"
                val catForChecking = originalCat.lowercase()

                // The movie test runs first, so a category named "Series Movies" lands in VOD; a
                // missing category becomes "Uncategorized", which matches no keyword and lands in
                // LIVE.
                when {
                    catForChecking.contains("movie") || catForChecking.contains("cinema") || catForChecking.contains("vod") -> {
                        movieList.add(CachedMovie(index + 1, item.name, item.logo, originalCat, "mp4", item.url))
                        allVodCats.add(originalCat)
                    }
                    catForChecking.contains("series") || catForChecking.contains("season") || catForChecking.contains("episode") -> {
                        seriesList.add(CachedSeries(index + 1, item.name, item.logo, originalCat, item.url))
                        allSeriesCats.add(originalCat)
                    }
                    else -> {
                        // Whatever matches neither keyword set is treated as a live channel.
                        liveChannels.add(CachedChannel(index + 1, item.name, item.logo, originalCat, null, item.url))
                        allLiveCats.add(originalCat)
                    }
                }
            }

            // The category name is used as both id and title, and the sets keep each name once per
            // section.
            val completeCategoriesList = mutableListOf<CachedCategory>().apply {
                addAll(allLiveCats.map { CachedCategory(it, it, "LIVE") })
                addAll(allVodCats.map { CachedCategory(it, it, "VOD") })
                addAll(allSeriesCats.map { CachedCategory(it, it, "SERIES") })
            }

            // Here the streams are replaced before the categories, the reverse of the Xtream sync.
            db.liveStreamDao().refreshCache(liveChannels)
            db.movieDao().refreshCache(movieList)
            db.seriesDao().refreshCache(seriesList)
            db.categoryDao().refreshAllCategories(completeCategoriesList)

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun observeUsers() {
        // collectLatest cancels the handling of an older list when a newer one arrives, and the
        // collection stops when the lifecycle scope is cancelled.
        lifecycleScope.launch {
            db.iptvUserDao().getAllUsers().collectLatest { userList ->
                UsersCollector(this@ListUsersActivity).collect(userList)
            }
        }
    }

    private fun showDeleteConfirm(user: IPTVUser) {
        AlertDialog.Builder(this)
            .setTitle("Delete Profile")
            .setMessage("Are you sure you want to delete '${user.profileName}'?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // The delete runs on the IO dispatcher, off the main thread; Cancel passes no
                    // listener and only closes the dialog.
                    DeleteUserTask(this@ListUsersActivity, user).run()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ✨✨ POP-UP FORM LOGIC TO ADD NEW USER INSIDE LIST ✨✨
    private fun showAddUserCustomDialog() {
        // The view is inflated without a parent and attached later by the dialog through setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_user, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val alertDialog = builder.create()
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        val etUsername = dialogView.findViewById<EditText>(R.id.etUsername)
        val etEmail = dialogView.findViewById<EditText>(R.id.etUserEmail)
        val etKey = dialogView.findViewById<EditText>(R.id.etUserKey)
        val etExpiry = dialogView.findViewById<EditText>(R.id.etExpiryDate)
        val btnClose = dialogView.findViewById<ImageView>(R.id.btnCloseDialog)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btnSubmitUser)

        etExpiry.setOnClickListener {
            // Each tap opens the picker on the current date, not on any date already in the field.
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                val formattedDate = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
                // DatePicker months start at 0, so 1 is added: month 0 is written as 01, and the
                // format zero-pads to a fixed yyyy-MM-dd shape.
                etExpiry.setText(formattedDate)
            }, year, month, day)
            datePickerDialog.show()
        }

        btnClose.setOnClickListener { alertDialog.dismiss() }

        // The listener gets the four fields, this activity and the dialog, so the form can be read
        // and the dialog closed from outside this method.
        btnSubmit.setOnClickListener(AddUserClickListener(etUsername, etEmail, etKey, etExpiry, this, alertDialog))
    }

    companion object {
        /**
         * A companion function has no activity instance, so the fields, the activity and the
         * dialog are all passed in.
         */
        fun handleAddUserClick(etUsername: EditText, etEmail: EditText, etKey: EditText, etExpiry: EditText, activity: ListUsersActivity, alertDialog: AlertDialog, view: View?) {
            val username = etUsername.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val key = etKey.text.toString().trim()
            val expiry = etExpiry.text.toString().trim()

            // Values are trimmed first, so a field holding only spaces counts as empty and the
            // request is never started.
            if (username.isEmpty() || email.isEmpty() || key.isEmpty() || expiry.isEmpty()) {
                Toast.makeText(activity, "Please fill all fields!", Toast.LENGTH_SHORT).show()
                return
            }

            // The progress dialog is shown before the coroutine starts and is handed to
            // AddUserTask together with the form dialog.
            val progressDialog = ProgressDialog(activity)
            progressDialog.setMessage("Adding user...")
            progressDialog.show()

            // lifecycleScope runs the task on the main dispatcher and cancels it if the activity
            // is destroyed.
            activity.lifecycleScope.launch {
                AddUserTask(activity, username, email, key, expiry, progressDialog, alertDialog).run()
            }
        }
    }
}
