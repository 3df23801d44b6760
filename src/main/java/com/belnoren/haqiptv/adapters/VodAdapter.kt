/*
 * Lists movies by name only, using the item_vod layout, and sends the tapped movie to the
 * callback. Each row is inflated once per holder and reused. updateMovies swaps in a new list and
 * makes every row rebind.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.remote.MovieItem

class VodAdapter(
    private var movies: List<MovieItem>,
    private val onItemClick: (MovieItem) -> Unit
) : RecyclerView.Adapter<VodAdapter.VodViewHolder>() {

    class VodViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVodName: TextView = view.findViewById(R.id.tvVodName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod, parent, false)
        return VodViewHolder(view)
    }

    /**
     * Reads the movie by position, so the list must not shrink between the count check and
     * binding.
     */
    override fun onBindViewHolder(holder: VodViewHolder, position: Int) {
        val movie = movies[position]
        holder.tvVodName.text = movie.name

        // The lambda captures this bind's movie, so recycled rows always report their current
        // item.
        holder.itemView.setOnClickListener {
            onItemClick(movie)
        }
    }

    override fun getItemCount() = movies.size

    /**
     * Repaints everything, even when only a few movies changed.
     */
    fun updateMovies(newMovies: List<MovieItem>) {
        this.movies = newMovies
        notifyDataSetChanged()
    }
}
