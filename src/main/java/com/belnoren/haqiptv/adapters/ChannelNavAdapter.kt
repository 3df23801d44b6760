/*
 * Shows a numbered list of live channels, each with a program line, highlights one selected row
 * and reports clicks to the caller. Program text lives in a map keyed by stream id: updateEpg
 * fills it and updateChannels clears it when the list is swapped. Swapping the list also resets
 * the selection to the first row. A click on a different row moves the highlight by rebinding the
 * old and new rows, then invokes the callback.
 */
package com.belnoren.haqiptv.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.remote.LiveStreamItem

class ChannelNavAdapter(
    private var channels: List<LiveStreamItem>,
    private val onChannelClick: (LiveStreamItem, Int) -> Unit
) : RecyclerView.Adapter<ChannelNavAdapter.ChannelViewHolder>() {

    /**
     * Starts at 0, so the first row is highlighted before any click.
     */
    private var selectedPosition = 0
    private val epgMap = mutableMapOf<Int, String>()

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumber: TextView = view.findViewById(R.id.tvChannelNumber)
        val tvName: TextView = view.findViewById(R.id.tvChannelName)
        val tvEpg: TextView = view.findViewById(R.id.tvEpgInfo)
        val root: View = view.findViewById(R.id.clChannelNavRoot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_navigation, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // Numbers are 1-based list positions, e.g. position 0 shows "1".
        holder.tvNumber.text = "${position + 1}"
        holder.tvName.text = channel.name
        
        // Rows with no stored program for their stream id show the fallback text.
        holder.tvEpg.text = epgMap[channel.safeStreamId] ?: "No Program Found"

        if (selectedPosition == position) {
            holder.root.setBackgroundColor(Color.parseColor("#00838F")) // Selected channel highlight
        } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT)
        }

        holder.itemView.setOnClickListener {
            val oldPos = selectedPosition
            // The position is read when the click happens, not captured at bind time, because rows
            // can shift after binding.
            val currentPos = holder.bindingAdapterPosition
            // Clicking the row that is already selected changes nothing and does not call
            // onChannelClick.
            if (currentPos != RecyclerView.NO_POSITION && currentPos != selectedPosition) {
                selectedPosition = currentPos
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPosition)
                onChannelClick(channels[selectedPosition], selectedPosition)
            }
        }
    }

    override fun getItemCount(): Int = channels.size

    fun updateEpg(streamId: Int, programName: String) {
        epgMap[streamId] = programName
        // Only the first channel with a matching stream id is rebound. Other matches pick up the
        // new text only when they are next bound.
        val index = channels.indexOfFirst { it.safeStreamId == streamId }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    fun updateChannels(newChannels: List<LiveStreamItem>) {
        channels = newChannels
        selectedPosition = 0
        epgMap.clear()
        notifyDataSetChanged()
    }
}
