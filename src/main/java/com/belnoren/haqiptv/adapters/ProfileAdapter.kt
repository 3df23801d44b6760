/*
 * Lists saved IPTV profiles with name, login type and an active marker. Three separate taps go to
 * the caller: the row itself, its edit icon and its delete icon. The adapter only reports taps;
 * switching, editing and deleting are left to the callbacks. A change shows only after updateData
 * is given the new list together with the session's user id, which redraws every row.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.IPTVUser

class ProfileAdapter(
    private var profiles: List<IPTVUser>,
    private var currentUserId: Int?,
    private val onItemClick: (IPTVUser) -> Unit,
    private val onEditClick: (IPTVUser) -> Unit,
    private val onDeleteClick: (IPTVUser) -> Unit
) : RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {

    /**
     * The edit and delete icons are views of their own, so their taps go to their own listeners
     * and not to the row's.
     */
    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvProfileName: TextView = view.findViewById(R.id.tvProfileName)
        val tvLoginType: TextView = view.findViewById(R.id.tvProfileType)
        val tvActive: TextView = view.findViewById(R.id.tvProfileActive)
        val btnEdit: ImageView = view.findViewById(R.id.btnEditProfile)
        val btnDelete: ImageView = view.findViewById(R.id.btnDeleteProfile)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
        return ProfileViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val user = profiles[position]
        holder.tvProfileName.text = user.profileName
        holder.tvLoginType.text = user.loginType
        // Only the profile whose id matches the session's user is marked as current.
        holder.tvActive.visibility = if (user.id == currentUserId) View.VISIBLE else View.GONE

        // All three listeners are set again on each bind, so a recycled row reports the profile it
        // now shows.
        holder.itemView.setOnClickListener {
            onItemClick(user)
        }
        holder.btnEdit.setOnClickListener {
            onEditClick(user)
        }
        holder.btnDelete.setOnClickListener {
            onDeleteClick(user)
        }
    }

    override fun getItemCount() = profiles.size

    /**
     * The list and the current id are replaced together because moving the active marker alone
     * also needs every row redrawn.
     */
    fun updateData(newProfiles: List<IPTVUser>, newCurrentUserId: Int?) {
        this.profiles = newProfiles
        this.currentUserId = newCurrentUserId
        notifyDataSetChanged()
    }
}
