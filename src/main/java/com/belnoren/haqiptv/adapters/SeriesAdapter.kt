/*
 * Shows series as poster cards with a name, a favourite star and an optional delete button; a tap
 * on the card goes to onSeriesClick. Posters are loaded through Glide with full disk caching.
 * Favourite state lives in the app's Room favorites table under the series id and the type
 * "SERIES". Each bind starts an IO coroutine to read that state and sets the star on the main
 * thread. A star tap reads the state again, adds or removes the row, then sets the icon and shows
 * a toast. updateSeries replaces the whole list and rebinds every card.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.remote.SeriesItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onDeleteClick defaults to null, so a caller that passes only onSeriesClick gets cards with no
 * delete button.
 */
class SeriesAdapter(
    private var seriesList: List<SeriesItem>,
    private val onDeleteClick: ((SeriesItem) -> Unit)? = null, // Shows the delete button when set
    private val onSeriesClick: (SeriesItem) -> Unit
) : RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder>() {

    class SeriesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        val btnStar: ImageButton = view.findViewById(R.id.btn_star_favorite)
        val btnDelete: ImageButton = view.findViewById(R.id.btn_delete_recent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        // The card layout is shared with other VOD lists; its delete button is shown only when
        // onDeleteClick is set.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_card, parent, false)
        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val series = seriesList[position]
        holder.tvName.text = series.name

        // A series without a cover shows the fixed TV drawable.
        Glide.with(holder.itemView.context)
            .load(series.cover)
            .placeholder(R.drawable.ic_tv)
            .error(R.drawable.ic_tv)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.ivPoster)

        // The star's icon and listener are set on every bind, so a recycled card never keeps the
        // previous series' toggle.
        bindFavoriteStar(holder, series)

        // Visibility is set in both branches because a recycled holder may have had the button
        // shown.
        if (onDeleteClick != null) {
            holder.btnDelete.visibility = View.VISIBLE
            holder.btnDelete.setOnClickListener { onDeleteClick.invoke(series) }
        } else {
            holder.btnDelete.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            onSeriesClick(series)
        }
    }

    /**
     * Favorites are keyed by the series id string together with the type "SERIES", the type
     * SeriesActivity observes.
     */
    private fun bindFavoriteStar(holder: SeriesViewHolder, item: SeriesItem) {
        val context = holder.itemView.context
        val favDao = AppDatabase.getDatabase(context).favoriteDao()
        // A series without an id becomes "-1", so every such series shares one favourite key.
        val seriesIdStr = item.safeSeriesId.toString()

        // The tag marks the row's series, so a late answer for a recycled row is dropped.
        holder.btnStar.tag = seriesIdStr
        // The lookup runs on the IO dispatcher because Room refuses queries on the main thread by
        // default; only the icon change goes back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val isFav = favDao.isFavorite(seriesIdStr, "SERIES")
            withContext(Dispatchers.Main) {
                // For example, a holder bound to series "12" and then rebound to "30" has tag
                // "30", so the late answer for "12" leaves the star alone.
                if (holder.btnStar.tag == seriesIdStr) holder.btnStar.setImageResource(
                    if (isFav) android.R.drawable.btn_star_big_on
                    else android.R.drawable.btn_star_big_off
                )
            }
        }

        // The tap checks the database again instead of trusting the icon, so the toggle follows
        // the stored state even if the first lookup has not answered yet.
        holder.btnStar.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                val isCurrentlyFav = favDao.isFavorite(seriesIdStr, "SERIES")
                // The same FavoriteItem, with name, cover and category, is built for both the add
                // and the remove.
                val favItem = FavoriteItem(seriesIdStr, item.name, item.cover, "SERIES", item.categoryId)
                if (!isCurrentlyFav) {
                    favDao.addFavorite(favItem)
                    withContext(Dispatchers.Main) {
                        holder.btnStar.setImageResource(android.R.drawable.btn_star_big_on)
                        Toast.makeText(context, "Added to Favorites", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    favDao.removeFavorite(favItem)
                    withContext(Dispatchers.Main) {
                        holder.btnStar.setImageResource(android.R.drawable.btn_star_big_off)
                        Toast.makeText(context, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun getItemCount() = seriesList.size

    /**
     * The list is replaced whole and every card is rebound, so each one starts a fresh favourite
     * lookup.
     */
    fun updateSeries(newSeries: List<SeriesItem>) {
        this.seriesList = newSeries
        notifyDataSetChanged()
    }
}
