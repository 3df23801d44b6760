/*
 * Authenticates an email and password as a throwaway Xtream IPTVUser through the repository and
 * hands the response to handlePremiumResponse on the main thread.
 */
package com.belnoren.haqiptv

import android.util.Log
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.checkPremiumStatus(email: String, password: String) {

    try {
        val dummyUser = IPTVUser(
            loginType = "Xtream",
            username = email,
            password = password,
            profileName = "PremiumCheck"
        )

        val response = repository.authenticatePremium(dummyUser)

        withContext(Dispatchers.Main) {
            handlePremiumResponse(response)
        }

    } catch (e: Exception) {
        // Any exception is only logged and the handler is skipped, so a failed check never logs
        // the user out.
        Log.e("PREMIUM_CHECK", "Check failed: ${e.message}")
    }
}
