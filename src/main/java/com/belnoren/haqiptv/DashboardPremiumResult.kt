/*
 * Logs the user out with a long toast when the premium response is null or its status is anything
 * but "success"; other responses change nothing.
 */
package com.belnoren.haqiptv

import android.util.Log
import android.widget.Toast
import com.belnoren.haqiptv.data.remote.XtreamAuthResponse

fun DashboardActivity.handlePremiumResponse(response: XtreamAuthResponse?) {

    if (response == null || response.status != "success") {

        Log.d("PREMIUM_CHECK", "Account invalid or deleted. Logging out.")

        // The toast needs the main thread, which checkPremiumStatus supplies through withContext.
        Toast.makeText(
            this,
            "Premium Account Deleted or Invalid. Logging out...",
            Toast.LENGTH_LONG
        ).show()

        logoutUser()
    }
}
