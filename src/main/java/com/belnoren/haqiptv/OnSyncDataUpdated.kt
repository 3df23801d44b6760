/*
 * Hides the overlay and progress bar, refreshes the dashboard's sync timestamps and shows a toast
 * such as "Movies Updated".
 */
package com.belnoren.haqiptv

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

fun onSyncDataUpdated(overlay: View?, progressBar: ProgressBar?, activity: DashboardActivity, type: String) {
    overlay?.visibility = View.GONE; progressBar?.visibility = View.GONE
    activity.updateSyncTimestamps()
    Toast.makeText(activity, "$type Updated", Toast.LENGTH_SHORT).show()
}
