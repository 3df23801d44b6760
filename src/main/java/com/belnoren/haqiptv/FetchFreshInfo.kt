/*
 * Re-authenticates the saved user against their server and, on a successful HTTP response, passes
 * the returned account details to the dashboard to fill the account views. Any exception is only
 * logged.
 */
package com.belnoren.haqiptv

import android.util.Log
import android.widget.TextView
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchFreshInfo(activity: DashboardActivity, user: IPTVUser, tvUsername: TextView, tvExpiry: TextView, tvTrial: TextView, tvActiveCons: TextView, tvMaxCons: TextView, tvCreated: TextView) {
    try {
        val service = activity.repository.getService(user.serverUrl ?: "")
        val response = service.authenticate(user.username ?: "", user.password ?: "")
        if (response.isSuccessful) {
            val info = response.body()?.user_info
            // View updates must run on the main thread, and info may be null if the body lacks
            // user_info.
            withContext(Dispatchers.Main) {
                activity.fillAccountInfo(tvUsername, info, user, tvExpiry, tvTrial, tvActiveCons, tvMaxCons, tvCreated)
            }
        }
    } catch (e: Exception) {
        Log.e("DASHBOARD", "Failed to refresh info: ${e.message}")
    }
}
