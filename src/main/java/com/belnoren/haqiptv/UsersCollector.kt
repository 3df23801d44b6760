package com.belnoren.haqiptv

import android.util.Log
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsersCollector(
    private val activity: ListUsersActivity
) {
    suspend fun collect(list: List<IPTVUser>) {
        Log.d("ListUsers", "Users found: "+list.size)
        
        // Restore the logged-in user if the local table has been emptied
        if (list.isEmpty()) {
            val sessionFromActivity = activity.sessionManager.user
            if (sessionFromActivity != null) {
                Log.d("ListUsers", "Re-inserting session user to DB")
                // The DAO insert runs on Dispatchers.IO so the calling thread is not blocked.
                withContext(Dispatchers.IO) {
                    activity.db.iptvUserDao().insertUser(sessionFromActivity)
                }
            }
        }
        // The adapter still gets the empty list here, so the re-inserted user only shows on a
        // later call. The current session id is read again on every call, so the highlighted
        // profile follows session changes.
        activity.profileAdapter.updateData(list, activity.sessionManager.user?.id)
    }
}
