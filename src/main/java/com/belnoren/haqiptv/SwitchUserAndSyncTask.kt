/*
 * Syncs a chosen user's channel data, then saves that user in the session and opens the dashboard.
 * For M3U users the playlist is read and then parsed into the database, each step on the IO
 * dispatcher; other login types use the Xtream sync. If the sync throws an exception, it is shown
 * as a toast and the switch still completes.
 */
package com.belnoren.haqiptv

import android.app.ProgressDialog
import android.widget.Toast

import com.belnoren.haqiptv.data.local.IPTVUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SwitchUserAndSyncTask(
    private val selectedUser: IPTVUser,
    private val progressDialog: ProgressDialog,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        try {
            if (selectedUser.loginType == "M3U") {
                // A server URL takes precedence over a file path; if both are null nothing is
                // synced, but the user is still saved and shown the dashboard.
                val m3uSource = selectedUser.serverUrl ?: selectedUser.m3uFilePath
                if (m3uSource != null) {
                    // STEP 1: Read Text (on IO Thread)
                    val m3uData = withContext(Dispatchers.IO) {
                        ReadM3uSourceTask(m3uSource, activity)()
                    }
                    
                    // A null or empty read skips parsing entirely.
                    if (!m3uData.isNullOrEmpty()) {
                        // STEP 2: Save to Database
                        withContext(Dispatchers.IO) {
                            ParseAndSaveToDatabaseTask(activity, m3uData, selectedUser)()
                        }
                    }
                }
            } else {
                // Xtream sync
                withContext(Dispatchers.IO) {
                    SyncXtreamDataTask(activity, selectedUser)()
                }
            }
            progressDialog.dismiss()
            activity.sessionManager.saveUser(selectedUser)
            activity.navigateToDashboard()
        } catch (e: Exception) {
            e.printStackTrace()
            progressDialog.dismiss()
            Toast.makeText(activity, "Sync Error: ${e.message}", Toast.LENGTH_SHORT).show()
            activity.sessionManager.saveUser(selectedUser)
            activity.navigateToDashboard()
        }
    }
}
