/*
 * Shows a grid of live channels, binding each row with its name, a logo loaded through Glide and a
 * star button that toggles the channel in the favorites table. onBindViewHolder works out the logo
 * URL from serverUrl and starts the image load. It then hands the row to bindFavoriteStar, which
 * reads and writes favorite state on IO coroutines and sets the star icon on Main. Clicks are
 * passed to the caller's callbacks with the item at the holder's current binding position. The
 * caller swaps the whole list through updateList, which redraws every row.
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
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.remote.LiveStreamItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * filteredList is the only data source for positions, counts and click lookups, and only
 * updateList replaces it.
 */
class LiveChannelAdapter(
    private var filteredList: List<LiveStreamItem>,
    private val serverUrl: String? = null,
    private val onChannelClick: (channel: LiveStreamItem, position: Int) -> Unit,
    private val onChannelLongClick: (channel: LiveStreamItem) -> Unit
) : RecyclerView.Adapter<LiveChannelAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView    = view.findViewById(R.id.ivChannelLogo)
        val tvName: TextView     = view.findViewById(R.id.tvChannelName)
        val btnStar: ImageButton = view.findViewById(R.id.btn_star_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_grid, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = filteredList[position]
        holder.tvName.text = channel.name

        val rawIcon = channel.streamIcon ?: ""
        val iconUrl = when {
            rawIcon.isEmpty()           -> null
            rawIcon.startsWith("http")  -> rawIcon
            rawIcon.startsWith("//")    -> "http:$rawIcon"
            !serverUrl.isNullOrEmpty()  -> {
                val base = serverUrl.removeSuffix("/")
                if (rawIcon.startsWith("/")) "$base$rawIcon" else "$base/$rawIcon"
            }
            else -> rawIcon
        }

        val defaultPlaceholder = R.drawable.default_logo

        // Each logo is decoded as a 120x120 bitmap in RGB_565 to keep memory per row small. The
        // default logo stands in while loading, on failure and for a null URL.
        Glide.with(holder.itemView.context)
            .asBitmap()
            .load(iconUrl)
            .placeholder(defaultPlaceholder)
            .error(defaultPlaceholder)
            .override(120, 120)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(DecodeFormat.PREFER_RGB_565)
            .into(holder.ivLogo)

        // Star setup
        bindFavoriteStar(holder, channel)

        // ---------------------------------------------------------------
        // CLICK: use bindingAdapterPosition so the item is looked up at
        // the moment the click fires, not from the `position` captured
        // during bind.
        // ---------------------------------------------------------------
        holder.itemView.setOnClickListener {
            val currentPos = holder.bindingAdapterPosition
            if (currentPos != RecyclerView.NO_POSITION) {
                onChannelClick(filteredList[currentPos], currentPos)
            }
        }

        holder.itemView.setOnLongClickListener {
            val currentPos = holder.bindingAdapterPosition
            if (currentPos != RecyclerView.NO_POSITION) {
                onChannelLongClick(filteredList[currentPos])
            }
            // Returning true marks the long click as consumed, so no plain click fires after it,
            // even when the position was already gone.
            true
        }
    }

    /**
     * Keys both the lookup and the toggle on the stream id as a string paired with the type
     * "LIVE", so the same id under another type is a separate favorite.
     */
    private fun bindFavoriteStar(holder: ChannelViewHolder, item: LiveStreamItem) {
        val context  = holder.itemView.context
        val favDao   = AppDatabase.getDatabase(context).favoriteDao()
        val streamIdStr = item.safeStreamId.toString()

        // The lookup runs off the main thread, and only the icon change hops back to Main. The tag
        // marks the row's channel, so a late answer for a recycled row is dropped.
        holder.btnStar.tag = streamIdStr
        CoroutineScope(Dispatchers.IO).launch {
            val isFav = favDao.isFavorite(streamIdStr, "LIVE")
            withContext(Dispatchers.Main) {
                if (holder.btnStar.tag == streamIdStr) holder.btnStar.setImageResource(
                    if (isFav) android.R.drawable.btn_star_big_on
                    else       android.R.drawable.btn_star_big_off
                )
            }
        }

        holder.btnStar.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                // The state is read again when the star is tapped instead of reusing the result
                // from bind time, so the toggle follows what is stored at that moment.
                val isCurrentlyFav = favDao.isFavorite(streamIdStr, "LIVE")
                val favItem = FavoriteItem(
                    streamIdStr,
                    item.name,
                    item.streamIcon,
                    "LIVE",
                    item.categoryId
                )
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

    override fun getItemCount(): Int = filteredList.size

    fun updateList(newList: List<LiveStreamItem>) {
        // notifyDataSetChanged rebinds every visible row, which also starts a fresh favorite
        // lookup for each star.
        filteredList = newList
        notifyDataSetChanged()
    }
}
