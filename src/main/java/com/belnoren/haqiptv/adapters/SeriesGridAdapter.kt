/*
 * Shows series as grid cards, each with its name and the same fixed TV drawable as the poster, and
 * passes the tapped series to the supplied callback. A card is inflated once per view holder and
 * rebound as rows scroll into view. updateSeries swaps the whole list and redraws every card.
 */
package com.belnoren.haqiptv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.remote.SeriesItem

class SeriesGridAdapter(
    private var seriesList: List<SeriesItem>,
    private val onSeriesClick: (SeriesItem) -> Unit
) : RecyclerView.Adapter<SeriesGridAdapter.SeriesViewHolder>() {

    /**
     * Looks up both views once per inflated card, so rebinding only sets their values.
     */
    class SeriesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_card, parent, false)
        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val series = seriesList[position]
        holder.tvName.text = series.name
        // Every card gets the same drawable resource; nothing from the series is used for the
        // image.
        holder.ivPoster.setImageResource(R.drawable.ic_tv)

        // The listener is replaced on every bind so that a recycled card reports the series now at
        // its position.
        holder.itemView.setOnClickListener {
            onSeriesClick(series)
        }
    }

    override fun getItemCount() = seriesList.size

    /**
     * The list is replaced by reference rather than merged, and notifyDataSetChanged makes every
     * visible row rebind.
     */
    fun updateSeries(newSeries: List<SeriesItem>) {
        this.seriesList = newSeries
        notifyDataSetChanged()
    }
}
