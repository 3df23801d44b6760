/*
 * Hides the overlay and progress bar, if present, and shows a short toast with the exception
 * message.
 */
package com.belnoren.haqiptv

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

fun onSyncDataFailed(overlay: View?, progressBar: ProgressBar?, activity: DashboardActivity, e: Exception) {
    overlay?.visibility = View.GONE; progressBar?.visibility = View.GONE
    Toast.makeText(activity, "Sync Failed: ${e.message}", Toast.LENGTH_SHORT).show()
}
