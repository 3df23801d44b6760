/*
 * Syncs content in three sequential stages through the activity's sync manager: live TV, movies,
 * then series. Each stage shows its section's overlay and spinner while it runs, and a shared card
 * shows the overall percentage. Any exception skips the remaining stages, hides all progress views
 * and shows a failure toast. isSyncing is cleared in every case.
 */
package com.belnoren.haqiptv

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.delay

/**
 * overlays and progressBars need at least three items, with index 0 for live TV, 1 for movies and
 * 2 for series. Views are touched directly, so the caller must run this on the main thread.
 */
suspend fun syncAllContent(cardProgress: View, tvPercentage: TextView, overlays: List<View>, progressBars: List<ProgressBar>, activity: DashboardActivity, user: IPTVUser) {
    try {
        cardProgress.visibility = View.VISIBLE
        tvPercentage.text = "0%"
        
        // Live TV
        overlays[0].visibility = View.VISIBLE; progressBars[0].visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.tvLiveTvOverlay).text = "Downloading..."
        activity.syncManager.syncChannels(user)
        // Each percentage is a fixed step per finished stage, not measured download progress.
        tvPercentage.text = "33%"
        overlays[0].visibility = View.GONE; progressBars[0].visibility = View.GONE
        // Timestamps are refreshed after each stage, so stages that finished stay recorded even if
        // a later one fails.
        activity.updateSyncTimestamps()
        
        // Movies
        overlays[1].visibility = View.VISIBLE; progressBars[1].visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.tvMoviesOverlay).text = "Downloading..."
        activity.syncManager.syncMovies(user)
        tvPercentage.text = "66%"
        overlays[1].visibility = View.GONE; progressBars[1].visibility = View.GONE
        activity.updateSyncTimestamps()
        
        // Series
        overlays[2].visibility = View.VISIBLE; progressBars[2].visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.tvSeriesOverlay).text = "Downloading..."
        activity.syncManager.syncSeries(user)
        tvPercentage.text = "100%"
        overlays[2].visibility = View.GONE; progressBars[2].visibility = View.GONE
        activity.updateSyncTimestamps()
        
        // Keeps the card at 100% for one second before hiding it.
        delay(1000)
        cardProgress.visibility = View.GONE
        Toast.makeText(activity, "Sync Completed Successfully!", Toast.LENGTH_SHORT).show()
        
    } catch (e: Exception) {
        cardProgress.visibility = View.GONE
        overlays.forEach { it.visibility = View.GONE }
        progressBars.forEach { it.visibility = View.GONE }
        Toast.makeText(activity, "Auto Sync failed: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        activity.isSyncing = false
    }
}
