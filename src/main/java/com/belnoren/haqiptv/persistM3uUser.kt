/*
 * Saves an M3U playlist profile, given as a file path or a URL, through the DAO. Then, on the main
 * dispatcher, it switches the activity to that profile. If the profile cannot be read back, it
 * shows a "Playlist Saved" toast and returns to the users list.
 */
package com.belnoren.haqiptv

import android.widget.Toast
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun persistM3uUser(type: String, path: String, id: Int, name: String, activity: MainActivity) {
    // Only "FILE" sets m3uFilePath and only "URL" sets serverUrl; any other type leaves both null.
    val newUser = IPTVUser(id = id, profileName = name, loginType = "M3U", m3uFilePath = if (type == "FILE") path else null, serverUrl = if (type == "URL") path else null)
    activity.db.iptvUserDao().insertUser(newUser)
    // The insert runs on the caller's dispatcher. The read-back and all UI calls run inside Main.
    withContext(Dispatchers.Main) {
        // A new profile (id 0) is read back as the last inserted user. An edited one reuses
        // newUser directly.
        val savedUser = if (id == 0) activity.db.iptvUserDao().getLastInsertedUser() else newUser
        if (savedUser != null) {
            activity.switchUserAndSync(savedUser)
        } else {
            Toast.makeText(activity, "Playlist Saved", Toast.LENGTH_SHORT).show()
            activity.showView(R.id.containerListUsers)
        }
    }
}
