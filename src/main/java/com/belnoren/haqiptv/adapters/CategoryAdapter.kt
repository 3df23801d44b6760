/*
 * Binds Xtream categories to rows that show the category name and an item count, and passes a
 * tapped category to the caller's callback. Each count is looked up by category id on every bind.
 * updateCategories swaps in a new list and redraws every row, which also picks up any counts
 * refilled in the meantime.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.remote.XtreamCategory

/**
 * counts is the caller's own map, read at bind time, so it is refilled in place and shown after
 * updateCategories. type names the content the counts belong to: "live", "movie" or "series".
 */
class CategoryAdapter(
    private var categories: List<XtreamCategory>,
    private val counts: Map<String, Int>,
    private val type: String,
    private val onCategoryClick: (XtreamCategory) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Holds the two text views of one row, found once when the row is inflated.
     */
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvCategoryName)
        val tvCount: TextView = view.findViewById(R.id.tvCategoryCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.tvName.text = category.categoryName
        // A category with nothing counted shows 0.
        holder.tvCount.text = (counts[category.categoryId] ?: 0).toString()

        // A new listener is set on every bind, so a recycled row calls back with the category it
        // now shows.
        holder.itemView.setOnClickListener {
            onCategoryClick(category)
        }
    }

    override fun getItemCount() = categories.size

    /**
     * The new list replaces the old one whole, and every row is rebound whatever changed.
     */
    fun updateCategories(newCategories: List<XtreamCategory>) {
        this.categories = newCategories
        notifyDataSetChanged()
    }
}
