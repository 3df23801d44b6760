/*
 * Keeps one logged-in IPTVUser in a private preferences file, with one key per field, so the
 * session survives restarts. saveUser overwrites it, getUser rebuilds it and logout wipes it.
 */
package com.belnoren.haqiptv.utils

import android.content.Context
import android.content.SharedPreferences
import com.belnoren.haqiptv.data.local.IPTVUser

class SessionManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("haq_iptv_prefs", Context.MODE_PRIVATE)

    fun saveUser(user: IPTVUser) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so getUser sees the new values straight away.
        prefs.edit().apply {
            putInt("user_id", user.id)
            putString("profile_name", user.profileName)
            putString("login_type", user.loginType)
            putString("username", user.username)
            putString("password", user.password)
            putString("server_url", user.serverUrl)
            putString("m3u_path", user.m3uFilePath)
            putString("expiry_date", user.expiryDate)
            apply()
        }
    }

    fun getUser(): IPTVUser? {
        val id = prefs.getInt("user_id", -1)
        // A missing user_id marks no session, so a user saved with id -1 also reads back as null.
        if (id == -1) return null
        return IPTVUser(
            id = id,
            profileName = prefs.getString("profile_name", "") ?: "",
            loginType = prefs.getString("login_type", "") ?: "",
            username = prefs.getString("username", null),
            password = prefs.getString("password", null),
            serverUrl = prefs.getString("server_url", null),
            m3uFilePath = prefs.getString("m3u_path", null),
            expiryDate = prefs.getString("expiry_date", null)
        )
    }

    // Named apart on the JVM, as getUser() already takes that name
    @get:JvmName("sessionUser")
    val user: IPTVUser? get() = getUser()

    fun logout() {
        // clear() removes every key in this file, not only the user fields.
        prefs.edit().clear().apply()
    }
}
