/*
 * Lists a series' episodes, showing each one's title, its season and a running number. Every row
 * uses the same cover image. Taps and long presses are forwarded to the caller's callbacks.
 * updateEpisodes replaces the list and rebinds every row.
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
import com.belnoren.haqiptv.data.remote.Episode

class EpisodeAdapter(
    private var episodes: List<Episode>,
    private val coverUrl: String?,
    private val onEpisodeClick: (Episode) -> Unit,
    private val onEpisodeLongClick: ((Episode) -> Unit)? = null
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgEpisode: ImageView = view.findViewById(R.id.imgEpisode)
        val tvTitle: TextView = view.findViewById(R.id.tvEpisodeTitle)
        val tvInfo: TextView = view.findViewById(R.id.tvEpisodeInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        holder.tvTitle.text = episode.title
        // The episode number comes from the row position, not the episode data, e.g. the third row
        // shows "Episode 3" whatever its season.
        holder.tvInfo.text = "Season ${episode.season} | Episode ${position + 1}"
        
        // Every row loads the same coverUrl. The placeholder drawable shows while the image loads,
        // and the error drawable shows if the load fails.
        Glide.with(holder.itemView.context)
            .load(coverUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_background)
            .into(holder.imgEpisode)

        holder.itemView.setOnClickListener { onEpisodeClick(episode) }
        // Returning true consumes the long press even when no long-click callback was given.
        holder.itemView.setOnLongClickListener {
            onEpisodeLongClick?.invoke(episode)
            true
        }
    }

    override fun getItemCount(): Int = episodes.size

    fun updateEpisodes(newEpisodes: List<Episode>) {
        episodes = newEpisodes
        notifyDataSetChanged()
    }
}
