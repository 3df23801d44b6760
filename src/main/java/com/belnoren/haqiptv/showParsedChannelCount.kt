package com.belnoren.haqiptv

import android.widget.Toast
import com.belnoren.haqiptv.utils.M3UItem

/**
 * Shows a short toast with the channel count, for example "Parsed 0 channels" for an empty list.
 */
fun showParsedChannelCount(activity: MainActivity, channels: List<M3UItem>) { Toast.makeText(activity, "Parsed ${channels.size} channels", Toast.LENGTH_SHORT).show() }
