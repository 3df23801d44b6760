/*
 * Authenticates a premium login through the repository, wrapping the email and password in a
 * temporary Xtream IPTVUser. Success stores the password and hands the response to handleSuccess;
 * failure or an exception only logs and shows a toast.
 */
package com.belnoren.haqiptv

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.belnoren.haqiptv.data.local.IPTVUser

suspend fun DashboardActivity.performLoginOperation(cleanEmail: String, cleanPass: String) {
    val dummyUser = IPTVUser(
        profileName = "Premium Login",
        loginType = "Xtream",
        username = cleanEmail,
        password = cleanPass
    )
    try {
        val response = repository.authenticatePremium(dummyUser)
        // A non-null response whose status is not exactly "success" counts as a failure.
        if (response != null && response.status == "success") {
            // The password is saved to preferences only after the server accepts it, before
            // handleSuccess runs.
            getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("premium_password", cleanPass).apply()
            handleSuccess(response)
        } else {
            // The message is preferred, then the status, so a null response shows "Unknown error".
            val errorMsg = response?.message ?: response?.status ?: "Unknown error"
            Log.e("PREMIUM_LOGIN", "Login Failed: $errorMsg")
            Toast.makeText(this@performLoginOperation, "Login Failed: $errorMsg", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Log.e("PREMIUM_LOGIN", "Exception: ${e.message}")
        Toast.makeText(this@performLoginOperation, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
