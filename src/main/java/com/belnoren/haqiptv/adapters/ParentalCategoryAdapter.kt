/*
 * Lists parental-control categories by name with a read-only Locked or Unlocked label. Each bind
 * asks ParentalLockManager for the lock of the row's type, so all rows of one type show the same
 * state. The label reflects the state at the moment of binding. There is no update method, so a
 * changed lock only appears once the rows are bound again.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.CategoryItem
import com.belnoren.haqiptv.utils.ParentalLockManager

/**
 * Shows each category with the state of the lock for its type ("live", "movie" or "series").
 * The state is only read here; it is changed behind the PIN in Settings.
 */
class ParentalCategoryAdapter(
    private val categories: List<CategoryItem>
) : RecyclerView.Adapter<ParentalCategoryAdapter.ParentalViewHolder>() {

    class ParentalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvParentalCategoryName)
        val tvStatus: TextView = view.findViewById(R.id.tvParentalLockStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentalViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_parental_category, parent, false)
        return ParentalViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParentalViewHolder, position: Int) {
        val category = categories[position]
        holder.tvName.text = category.name

        // A ParentalLockManager is made from the row's context on each bind, so the state is read
        // afresh every time a row is shown.
        val lockManager = ParentalLockManager(holder.itemView.context)
        // A type other than the three known strings falls to false. For example, a CategoryItem of
        // type "vod" shows "Unlocked".
        val isLocked = when (category.type) {
            "live" -> lockManager.isChannelsLocked()
            "movie" -> lockManager.isMoviesLocked()
            "series" -> lockManager.isSeriesLocked()
            else -> false
        }
        holder.tvStatus.text = if (isLocked) "Locked" else "Unlocked"
    }

    override fun getItemCount() = categories.size
}
