/*
 * Checks Xtream credentials with the API service, then either shows a toast saying why the login
 * was refused or saves the account and switches the app to it. The checks run in a fixed order:
 * expired status, then an auth flag of 0, then the connection limit. The first one that matches
 * shows a message and stops. On success the user is inserted through the DAO, stored in the
 * session manager and handed to the activity to sync. Non-success HTTP codes and thrown exceptions
 * each become a long toast.
 */
package com.belnoren.haqiptv

import android.util.Log
import android.widget.Toast
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.XtreamApiService
import java.net.UnknownHostException

suspend fun performXtreamLogin(service: XtreamApiService, user: String, pass: String, activity: MainActivity, id: Int, name: String, cleanUrl: String) {
    try {
        val response = service.authenticate(user, pass)
        if (response.isSuccessful) {
            val auth = response.body()
            // The account details can arrive under either of two body fields. user_info is used
            // first and userData only when it is null.
            val userInfo = auth?.user_info ?: auth?.userData
            if (userInfo != null) {
                // The status check comes before the auth check, so an expired account gets the
                // expiry message even if its auth flag is 0.
                if (userInfo.status == "Expired") {
                    Toast.makeText(activity, "Your account has expired. Please contact your provider to renew your subscription.", Toast.LENGTH_LONG).show()
                    return
                } else if (userInfo.auth == 0) {
                     Toast.makeText(activity, "Invalid username or password. Please check your details and try again.", Toast.LENGTH_LONG).show()
                     return
                } else if ((userInfo.max_connections?.toIntOrNull() ?: 0) != 0 && 
                           (userInfo.active_connections?.toIntOrNull() ?: 0) >= (userInfo.max_connections?.toIntOrNull() ?: 0)) {
                     // This branch is reached when max_connections parses to a nonzero number and
                     // active_connections is at least that number, for example max "2" and active
                     // "2". A missing or unparsable value counts as 0, so a limit of 0 never
                     // blocks.
                     Toast.makeText(activity, "Maximum connections reached. Please logout from other devices.", Toast.LENGTH_LONG).show()
                     return
                } else {
                    // The expiry comes from expiryDate when it is set, otherwise from exp_date.
                    val newUser = IPTVUser(id, name, "Xtream", user, pass, cleanUrl, expiryDate = userInfo.expiryDate ?: userInfo.exp_date)
                    activity.db.iptvUserDao().insertUser(newUser)
                    // With id 0 the saved row is read back through getLastInsertedUser instead of
                    // reusing newUser, whose id is still 0. A null result ends the login silently,
                    // with no toast.
                    val savedUser = if (id != 0) newUser else activity.db.iptvUserDao().getLastInsertedUser()
                    if (savedUser != null) {
                        Toast.makeText(activity, "Login Successful! Welcome back.", Toast.LENGTH_SHORT).show()
                        activity.sessionManager.saveUser(savedUser)
                        activity.switchUserAndSync(savedUser)
                    }
                }
            } else {
                Toast.makeText(activity, "Login failed: Invalid response from server. Please try again later.", Toast.LENGTH_LONG).show()
            }
        } else {
             val errorMsg = when (response.code()) {
                 404 -> "Server not found. Please check your Server URL."
                 // Status 512 gets the same bad-credentials text as an auth flag of 0.
                 512 -> "Invalid username or password. Please check your details and try again."
                 500 -> "Internal server error. Please try again later."
                 else -> "Server error: ${response.code()}. Please contact support."
             }
             Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Log.e(activity.TAG, "Login Error", e)
        // UnknownHostException gets a hint about the network or URL. Any other exception shows its
        // localized message.
        val errorMsg = if (e is UnknownHostException) {
            "Unable to connect. Please check your internet connection or Server URL."
        } else {
            "Connection error: ${e.localizedMessage}. Please try again."
        }
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
    }
}
