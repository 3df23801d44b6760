/*
 * Fills the dashboard's account views from the server's UserInfo, falling back to the stored
 * IPTVUser or fixed defaults when fields are null or unparsable. The formatted expiry date is
 * shown twice: in tvExpiry and, with a prefix, in txt_expiry_date.
 */
package com.belnoren.haqiptv

import android.widget.TextView
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.UserInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun DashboardActivity.fillAccountInfo(
    tvUsername: TextView,
    info: UserInfo?,
    user: IPTVUser,
    tvExpiry: TextView,
    tvTrial: TextView,
    tvActiveCons: TextView,
    tvMaxCons: TextView,
    tvCreated: TextView
) {
    tvUsername.text = info?.username ?: user.username

    // Timestamps from the server are in seconds
    val expDate = info?.exp_date?.toLongOrNull()?.let {
        // Seconds are multiplied by 1000 because Date expects milliseconds, so "1700000000"
        // becomes 1700000000000. A missing or non-numeric exp_date yields "Unlimited".
        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(it * 1000))
    } ?: "Unlimited"
    tvExpiry.text = expDate

    // Only the exact string "1" counts as a trial; a null info also shows "No".
    tvTrial.text = if (info?.is_trial == "1") "Yes" else "No"

    tvActiveCons.text = info?.active_connections ?: "0"

    tvMaxCons.text = info?.max_connections ?: "1"

    // A numeric created_at is formatted as a date, a non-numeric one is shown as is, and a missing
    // one shows "---".
    tvCreated.text = info?.created_at?.toLongOrNull()?.let {
        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(it * 1000))
    } ?: info?.created_at ?: "---"

    // This view is also written by showExpiryText with a different prefix, so whichever call runs
    // last decides its text.
    findViewById<TextView>(R.id.txt_expiry_date).text = "Expiration: $expDate"
}
