/*
 * Binds a list of MovieItem values to VOD card rows, each showing the name, a Glide-loaded poster,
 * a favorite star backed by the local favorites table, and an optional delete button. updateList
 * swaps the whole list and redraws every row. A row click starts MovieDetailsActivity with the
 * item's fields as extras and then calls onMovieClick, while a long click goes to
 * onMovieLongClick. Star state is read on the IO dispatcher and applied on the main thread only if
 * the row still shows the same stream id.
 */
package com.belnoren.haqiptv.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.belnoren.haqiptv.MovieDetailsActivity
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.remote.MovieItem

import kotlinx.coroutines.launch

/**
 * filteredMovieList is replaced only through updateList. When onDeleteClick is null, the delete
 * button is hidden in every row.
 */
class MovieAdapter(
    private val context: Context,
    private var filteredMovieList: List<MovieItem>,
    private val onMovieClick: (MovieItem, Int) -> Unit,
    private val onMovieLongClick: (MovieItem) -> Unit,
    private val onDeleteClick: ((MovieItem) -> Unit)? = null // Shows the delete button when set
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    /**
     * Looks up the four child views once per inflated item_vod_card, so binding a reused row needs
     * no further findViewById calls.
     */
    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        val btnStar: ImageButton = view.findViewById(R.id.btn_star_favorite)
        val btnDelete: ImageButton = view.findViewById(R.id.btn_delete_recent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_card, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = filteredMovieList[position]
        holder.tvName.text = movie.name

        // Load the poster as a downsized RGB_565 bitmap, or hide the view when there is none
        val posterUrl = movie.streamIcon
        if (!posterUrl.isNullOrEmpty()) {
            holder.ivPoster.visibility = View.VISIBLE
            Glide.with(context)
                .asBitmap()
                .load(posterUrl.trim())
                .placeholder(R.drawable.bg_sub_btn)
                .error(android.R.color.transparent)
                .override(200, 300)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .into(holder.ivPoster)
        } else {
            // Clears the image a reused row may still hold from an earlier movie before hiding the
            // view.
            holder.ivPoster.setImageDrawable(null)
            holder.ivPoster.visibility = View.GONE
        }

        // Runs on every bind, so a recycled row gets both a fresh star lookup and a new click
        // listener for the movie it now shows.
        bindFavoriteStar(holder, movie)

        if (onDeleteClick != null) {
            holder.btnDelete.visibility = View.VISIBLE
            // The listener captures the movie from this bind, and the next bind of this row
            // replaces it.
            holder.btnDelete.setOnClickListener {
                onDeleteClick.invoke(movie)
            }
        } else {
            // Only hides the button; a listener set by an earlier bind stays attached but cannot
            // be reached.
            holder.btnDelete.visibility = View.GONE
        }

        // Clicks open MovieDetailsActivity for the item
        holder.itemView.setOnClickListener {
            // The position is read at click time, not taken from onBindViewHolder, because items
            // may have moved since binding. It is NO_POSITION while the row is being removed or
            // the adapter is awaiting layout.
            val currentPos = holder.bindingAdapterPosition
            if (currentPos != RecyclerView.NO_POSITION) {
                val currentMovie = filteredMovieList[currentPos]

                val intent = Intent(context, MovieDetailsActivity::class.java).apply {
                    // The stream id travels as a string. A null categoryId is sent as "0" and a
                    // null extension as "mp4".
                    putExtra("STREAM_ID", currentMovie.safeStreamId.toString())
                    putExtra("STREAM_NAME", currentMovie.name)
                    putExtra("STREAM_ICON", currentMovie.streamIcon)
                    putExtra("CATEGORY_ID", currentMovie.categoryId ?: "0")
                    putExtra("CONTAINER_EXTENSION", currentMovie.containerExtension ?: "mp4")
                    putExtra("STREAM_URL", currentMovie.streamUrl)
                }
                // The activity is started first, so onMovieClick runs after startActivity has
                // returned.
                context.startActivity(intent)

                // Keep standard callback hook
                onMovieClick(currentMovie, currentPos)
            }
        }

        holder.itemView.setOnLongClickListener {
            val currentPos = holder.bindingAdapterPosition
            if (currentPos != RecyclerView.NO_POSITION) {
                onMovieLongClick(filteredMovieList[currentPos])
            }
            true // Return true to consume the long click event
        }
    }

    /**
     * Favorites are keyed by the safeStreamId string together with the content type "VOD", and the
     * same key is used for both the lookup and the toggle.
     */
    private fun bindFavoriteStar(holder: MovieViewHolder, item: MovieItem) {
        val favDao = AppDatabase.getDatabase(context).favoriteDao()

        val streamIdStr = item.safeStreamId.toString()

        // The tag marks the row's movie, so a late answer for a recycled row is dropped.
        holder.btnStar.tag = streamIdStr
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            val isFav = favDao.isFavorite(streamIdStr, "VOD")
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                // If a row bound to id "12" is rebound to "34" before the query returns, the tag
                // now reads "34", so the result for "12" is dropped.
                if (holder.btnStar.tag != streamIdStr) return@withContext
                if (isFav) {
                    holder.btnStar.setImageResource(android.R.drawable.btn_star_big_on)
                } else {
                    holder.btnStar.setImageResource(android.R.drawable.btn_star_big_off)
                }
            }
        }

        holder.btnStar.setOnClickListener {
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                // Reads the stored state again instead of trusting the displayed icon, so the
                // toggle follows what the database holds.
                val isCurrentlyFav = favDao.isFavorite(streamIdStr, "VOD")
                // The same FavoriteItem, built from this bind's movie, is passed to either
                // addFavorite or removeFavorite.
                val favItem = FavoriteItem(
                    streamId = streamIdStr,
                    name = item.name,
                    streamIcon = item.streamIcon,
                    contentType = "VOD",
                    categoryId = item.categoryId
                )

                if (!isCurrentlyFav) {
                    favDao.addFavorite(favItem)
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        holder.btnStar.setImageResource(android.R.drawable.btn_star_big_on)
                        android.widget.Toast.makeText(context, "Added to Favorites", android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else {
                    favDao.removeFavorite(favItem)
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        holder.btnStar.setImageResource(android.R.drawable.btn_star_big_off)
                        android.widget.Toast.makeText(context, "Removed from Favorites", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = filteredMovieList.size

    fun updateList(newList: List<MovieItem>) {
        filteredMovieList = newList
        // Rebinds every visible row, which also launches a new favorite lookup for each one. As
        // with any RecyclerView adapter change, this must be called on the main thread.
        notifyDataSetChanged()
    }
}
