/*
 * Runs a background job on the IO dispatcher that loads the saved user from the session and, if
 * there is one, calls the sync manager for channels, movies and series in that order. With no
 * saved user the job ends as failed, and any exception from the syncs asks WorkManager to run it
 * again.
 */
package com.belnoren.haqiptv.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A background worker that syncs channels, movies and series of the logged-in user
 * with the IPTV provider.
 */
class IPTVDataSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val syncManager = IPTVSyncManager(appContext)
    private val sessionManager = SessionManager(appContext)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d("IPTV_SYNC", "Starting background sync...")
            
            val user = sessionManager.getUser() ?: return@withContext Result.failure()
            
            // Sync streams
            syncManager.syncChannels(user)
            syncManager.syncMovies(user)
            syncManager.syncSeries(user)
            
            Log.d("IPTV_SYNC", "Background sync completed successfully.")
            Result.success()
        } catch (e: Exception) {
            Log.e("IPTV_SYNC", "Sync Error: ${e.message}")
            // An exception in one sync skips the ones after it, so a retry runs all three again,
            // starting with channels.
            Result.retry()
        }
    }
}
