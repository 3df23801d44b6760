/*
 * Shows the stored IPTV profiles from the local database and lets the user switch to, edit, delete
 * or add one. A coroutine collects the DAO's profile flow and builds a new adapter on each
 * emission, showing the empty-state view instead of the list when there are no profiles. Switching
 * first saves the chosen profile to the session. It then syncs channels, plus movies and series
 * unless the login type is "M3U", on the IO dispatcher behind a progress dialog the user cannot
 * cancel, and on success restarts the task at the dashboard. Adding and editing both open
 * MainActivity with extras, and deleting goes through a confirmation dialog that refuses the
 * active profile.
 */
package com.belnoren.haqiptv

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.adapters.ProfileAdapter
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import android.app.AlertDialog

class ProfileSwitchActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var syncManager: IPTVSyncManager
    private lateinit var rvProfiles: RecyclerView
    private lateinit var llEmptyState: View
    /**
     * Lazy, so the database is first obtained when observeProfiles or a delete uses it, after the
     * activity exists.
     */
    private val db by lazy { AppDatabase.getDatabase(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_switch)

        sessionManager = SessionManager(this)
        syncManager = IPTVSyncManager(this)
        rvProfiles = findViewById(R.id.rvProfiles)
        llEmptyState = findViewById(R.id.llEmptyState)

        rvProfiles.layoutManager = LinearLayoutManager(this)

        // Both add buttons start MainActivity with the same boolean extra, so that screen can tell
        // the request came from here.
        findViewById<View>(R.id.btnHeaderAddUser).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("FROM_PROFILE_SWITCH", true)
            startActivity(intent)
        }

        findViewById<View>(R.id.btnBigAddUser).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("FROM_PROFILE_SWITCH", true)
            startActivity(intent)
        }

        setupTermsOfService()
        observeProfiles()
    }

    private fun setupTermsOfService() {
        val tvTerms = findViewById<TextView>(R.id.tvTerms)
        val fullText = getString(R.string.by_using_application) + " " + getString(R.string.terms_of_services)
        val spannable = SpannableString(fullText)
        // The span covers the first occurrence of the terms string: if it is 16 characters long
        // and starts at index 20, indices 20 to 36 are underlined and coloured white.
        val termsStart = fullText.indexOf(getString(R.string.terms_of_services))
        if (termsStart != -1) {
            spannable.setSpan(UnderlineSpan(), termsStart, termsStart + getString(R.string.terms_of_services).length, 0)
            spannable.setSpan(ForegroundColorSpan(Color.WHITE), termsStart, termsStart + getString(R.string.terms_of_services).length, 0)
        }
        tvTerms.text = spannable
    }

    private fun observeProfiles() {
        lifecycleScope.launch {
            // collectLatest handles each new list, and each emission replaces the adapter. The
            // current session user's id, or null, is read again every time so the adapter always
            // gets the latest value.
            db.iptvUserDao().getAllUsers().collectLatest { list ->
                if (list.isEmpty()) {
                    llEmptyState.visibility = View.VISIBLE
                    rvProfiles.visibility = View.GONE
                } else {
                    llEmptyState.visibility = View.GONE
                    rvProfiles.visibility = View.VISIBLE
                }
                val adapter = ProfileAdapter(list, sessionManager.getUser()?.id, { selected ->
                    switchProfile(selected)
                }, { editMe ->
                    editProfile(editMe)
                }, { deleteMe ->
                    showDeleteConfirm(deleteMe)
                })
                rvProfiles.adapter = adapter
            }
        }
    }

    private fun editProfile(user: IPTVUser) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("playlist_name", user.profileName)
        // The server URL is sent when present, otherwise the M3U file path, both under the same
        // extra key.
        intent.putExtra("xtream_url", user.serverUrl ?: user.m3uFilePath)
        intent.putExtra("username", user.username)
        intent.putExtra("password", user.password)
        intent.putExtra("is_edit_mode", true)
        // The profile id and edit flag tell MainActivity which stored profile the fields belong
        // to.
        intent.putExtra("playlist_id", user.id)
        startActivity(intent)
    }

    private fun switchProfile(user: IPTVUser) {
        switchUserAndAutoSync(user)
    }

    /**
     * The session is saved before any sync starts. If a sync throws, the new profile therefore
     * stays saved while this screen remains open showing the error.
     */
    private fun switchUserAndAutoSync(user: IPTVUser) {
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Switching user & downloading content (Live, Movies, Series)...")
            setCancelable(false)
            show()
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. Switch user in session
                sessionManager.saveUser(user)
                
                // 2. Sync the target profile; M3U profiles only have channels
                syncManager.syncChannels(user)
                // Profiles with login type "M3U" get only the channel sync. Every other type also
                // syncs movies and series, in that order.
                if (user.loginType != "M3U") {
                    syncManager.syncMovies(user)
                    syncManager.syncSeries(user)
                }

                // Dialog, toast and navigation touch the UI, so they must switch back to the main
                // thread from IO.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@ProfileSwitchActivity, "All Content Synced Automatically!", Toast.LENGTH_SHORT).show()
                    
                    // 3. Redirect to Dashboard
                    val intent = Intent(this@ProfileSwitchActivity, DashboardActivity::class.java)
                    // Clearing the task means Back from the dashboard does not return to this
                    // screen or anything before it.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
            } catch (e: Exception) {
                // Any exception from saving or syncing ends up here. The dialog is closed and the
                // message shown, and the user stays on this screen.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@ProfileSwitchActivity, "Sync Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showDeleteConfirm(user: IPTVUser) {
        // Profiles are matched by id, so the active session profile cannot be deleted.
        if (sessionManager.getUser()?.id == user.id) {
            Toast.makeText(this, "Cannot delete active profile", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Delete Profile")
            .setMessage("Are you sure you want to delete '${user.profileName}'?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // No list is changed here. Any refresh has to come from the flow collected in
                    // observeProfiles.
                    db.iptvUserDao().deleteUser(user)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
