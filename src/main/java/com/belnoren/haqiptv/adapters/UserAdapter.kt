/*
 * Lists stored user profiles, showing each one's profile name and login type, and hands the tapped
 * user to the supplied callback. Rows come from the item_user layout. updateUsers replaces the
 * list and rebinds all rows.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.IPTVUser

class UserAdapter(
    private var users: List<IPTVUser>,
    private val onItemClick: (IPTVUser) -> Unit
) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both fields read views from item_user; the one with id tvUsername shows the login type,
         * not a user name.
         */
        val tvProfileName: TextView = view.findViewById(R.id.tvName)
        val tvLoginType: TextView = view.findViewById(R.id.tvUsername)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        holder.tvProfileName.text = user.profileName
        holder.tvLoginType.text = user.loginType

        // Set again on each bind so that a recycled row passes the user now at its position.
        holder.itemView.setOnClickListener {
            onItemClick(user)
        }
    }

    override fun getItemCount() = users.size

    /**
     * Replaces the list reference and forces a full rebind, with no diffing and no animations.
     */
    fun updateUsers(newUsers: List<IPTVUser>) {
        this.users = newUsers
        notifyDataSetChanged()
    }
}
