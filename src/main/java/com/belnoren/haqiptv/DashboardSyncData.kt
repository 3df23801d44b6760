/*
 * Runs one content sync for a user, chosen by type through syncManager, then reports success or
 * failure to the activity on the main thread along with the overlay and progress bar.
 */
package com.belnoren.haqiptv

import android.view.View
import android.widget.ProgressBar
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.runSyncData(
    type: String,
    user: IPTVUser,
    overlay: View?,
    progressBar: ProgressBar?
) {
    try {
        // Any other type syncs nothing yet still reaches onSyncDataUpdated.
        when (type) {
            "LIVE" -> syncManager.syncChannels(user)
            "VOD" -> syncManager.syncMovies(user)
            "SERIES" -> syncManager.syncSeries(user)
        }

        withContext(Dispatchers.Main) {
            // this@runSyncData passes the activity, not the withContext coroutine scope.
            onSyncDataUpdated(overlay, progressBar, this@runSyncData, type)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            onSyncDataFailed(overlay, progressBar, this@runSyncData, e)
        }
    } finally {
        // Reset in finally so the flag clears whether the sync succeeded, failed or a main-thread
        // callback threw.
        isSyncing = false
    }
}
