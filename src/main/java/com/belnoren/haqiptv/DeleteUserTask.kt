/*
 * Deletes a stored user from the local database. If that user is the current session user, it logs
 * out and restarts at MainActivity.
 */
package com.belnoren.haqiptv

import android.content.Intent
import com.belnoren.haqiptv.data.local.IPTVUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteUserTask(
    private val activity: ListUsersActivity,
    private val user: IPTVUser
) {
    suspend fun run() {
        activity.db.iptvUserDao().deleteUser(user)
        val sessionUser = activity.sessionManager.user
        if (sessionUser != null && sessionUser.id == user.id) {
            activity.sessionManager.logout()
            // Starting the activity and finishing the current one are done on the main dispatcher.
            withContext(Dispatchers.Main) {
                val intent = Intent(activity, MainActivity::class.java)
                // Together these flags clear the existing task, so Back cannot return to the user
                // list.
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
