package com.belnoren.haqiptv

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.IPTVUser

/**
 * Switches between the empty-state view and the user list depending on whether users is empty.
 */
fun showUsers(activity: MainActivity, rvUsers: RecyclerView, users: List<IPTVUser>) {
    if (users.isEmpty()) {
        activity.findViewById<View>(R.id.llNoUsers).visibility = View.VISIBLE
        rvUsers.visibility = View.GONE
    } else {
        activity.findViewById<View>(R.id.llNoUsers).visibility = View.GONE
        rvUsers.visibility = View.VISIBLE
        // The adapter is updated only when the list is non-empty, so while the list is hidden it
        // keeps its previous rows.
        activity.userAdapter.updateUsers(users)
    }
}
