/*
 * Shows RecentlyWatched entries in a RecyclerView, each row with a title and a poster loaded by
 * Glide. A row tap goes to onItemClick. A tap on the delete icon goes to onItemDelete and also
 * drops the row from the adapter's own list, so the screen changes at once. updateList replaces
 * the whole list and redraws every row.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.RecentlyWatched

class RecentlyWatchedAdapter(
    private var recentItems: List<RecentlyWatched>,
    private val onItemClick: (RecentlyWatched) -> Unit,
    private val onItemDelete: (RecentlyWatched) -> Unit
) : RecyclerView.Adapter<RecentlyWatchedAdapter.RecentViewHolder>() {

    class RecentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoster: ImageView = view.findViewById(R.id.img_recent_poster)
        val txtTitle: TextView = view.findViewById(R.id.txt_recent_title)
        val btnDelete: ImageView = view.findViewById(R.id.btn_delete_recent_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recently_watched, parent, false)
        return RecentViewHolder(view)
    }

    /**
     * Both listeners capture currentItem at bind time, so each callback gets the entry this row
     * was bound to.
     */
    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        val currentItem = recentItems[position]
        holder.txtTitle.text = currentItem.title

        Glide.with(holder.itemView.context)
            .load(currentItem.logoUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(holder.imgPoster)

        // Handle Item Click
        holder.itemView.setOnClickListener {
            onItemClick(currentItem)
        }

        // Handle Single Item Delete Button Click
        holder.btnDelete.setOnClickListener {
            onItemDelete(currentItem)

            // Instant UI update: Remove karne ke baad list se item hatao
            val currentPos = holder.adapterPosition
            // The position is read at click time rather than bind time, because earlier removals
            // shift rows. NO_POSITION means the row is detached, so nothing is removed.
            if (currentPos != RecyclerView.NO_POSITION) {
                (recentItems as MutableList).removeAt(currentPos)
                notifyItemRemoved(currentPos)
                // Rebinds the rows that slid up after the removal, starting at the removed index.
                notifyItemRangeChanged(currentPos, recentItems.size)
            }
        }
    }

    override fun getItemCount(): Int = recentItems.size

    fun updateList(newList: List<RecentlyWatched>) {
        // Copies into a new mutable list, because the delete handler removes entries from it in
        // place.
        recentItems = newList.toMutableList() // Converts to MutableList for easy updates
        notifyDataSetChanged()
    }
}
