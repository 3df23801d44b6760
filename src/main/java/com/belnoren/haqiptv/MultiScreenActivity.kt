/*
 * A four-pane live TV grid in which index i of the four parallel arrays (players, playerViews,
 * containers, labels) always describes the same pane. onCreate needs a signed-in user; it then
 * wires click and long-click handlers to each pane and loads the cached channel list off the main
 * thread into allChannels. A long press opens a picker over that list, and choosing a channel
 * builds a fresh ExoPlayer for that pane. A tap or a new assignment sends sound to one pane and
 * mutes the rest. Players are paused in onPause and released and nulled in onStop and onDestroy.
 */
package com.belnoren.haqiptv

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.LiveStreamItem
import com.belnoren.haqiptv.utils.IPTVSyncManager
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MultiScreenActivity : AppCompatActivity() {

    private lateinit var syncManager: IPTVSyncManager
    private var currentUser: IPTVUser? = null

    // Player Pool Arrays
    private val players = arrayOfNulls<ExoPlayer>(4)
    /**
     * Views are looked up once in initViews and never change. Player slots stay null until a
     * channel is assigned, so every access goes through ?.
     */
    private val playerViews = arrayOfNulls<PlayerView>(4)
    private val containers = arrayOfNulls<FrameLayout>(4)
    private val labels = arrayOfNulls<TextView>(4)

    /**
     * Stays empty until the loadChannels coroutine assigns it; showChannelPicker checks for that.
     */
    private var allChannels: List<LiveStreamItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while streams play, since playback alone may not stop the screen
        // timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_multi_screen)

        currentUser = SessionManager(this).getUser()
        syncManager = IPTVSyncManager(this)

        // The check runs before initViews, so without a user no listeners or players are ever set
        // up.
        if (currentUser == null) {
            finish()
            return
        }

        initViews()
        loadChannels()
    }

    private fun initViews() {
        for (i in 0 until 4) {
            // The IDs are resolved by name from the loop index; i = 0 looks up container1,
            // playerView1 and tvLabel1, up to i = 3 with container4 and so on.
            val containerId = resources.getIdentifier("container${i + 1}", "id", packageName)
            val viewId = resources.getIdentifier("playerView${i + 1}", "id", packageName)
            val labelId = resources.getIdentifier("tvLabel${i + 1}", "id", packageName)

            containers[i] = findViewById(containerId)
            playerViews[i] = findViewById(viewId)
            labels[i] = findViewById(labelId)

            val playerIndex = i

            containers[i]?.setOnClickListener {
                // Click karne par yeh screen focus aur sound pati hai
                focusPlayer(playerIndex)
            }

            // Returning true consumes the long press, so the tap listener does not also run
            // focusPlayer.
            containers[i]?.setOnLongClickListener {
                showChannelPicker(playerIndex)
                true
            }
        }
    }

    private fun loadChannels() {
        // The cache read and the mapping run on the IO dispatcher; allChannels is replaced in one
        // assignment once both are done.
        lifecycleScope.launch(Dispatchers.IO) {
            val channels = syncManager.getChannelsFromCache()
            allChannels = channels.map { it.toLiveStreamItem() }
        }
    }

    private fun showChannelPicker(playerIndex: Int) {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "Loading channels, please wait...", Toast.LENGTH_SHORT).show()
            return
        }

        // Names keep allChannels order, so the picker's which index maps straight back to a
        // channel.
        val channelNames = allChannels.map { it.name ?: "Unknown" }.toTypedArray()

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle("Assign Channel to Screen ${playerIndex + 1}")
            .setItems(channelNames) { _, which ->
                val selectedChannel = allChannels[which]
                setupPlayer(playerIndex, selectedChannel)
            }
            .show()
    }

    private fun setupPlayer(index: Int, channel: LiveStreamItem) {
        // Without a user there are no credentials for the URL, so the pane is left as it is.
        val user = currentUser ?: return

        // The trailing slash is stripped so the built path has no double slash; a serverUrl ending
        // in "/" gives "<server>/live/<username>/<password>/<id>.ts".
        val cleanUrl = user.serverUrl?.removeSuffix("/")
        // A channel's own streamUrl takes priority; the built path is used only when it is null.
        val streamUrl = channel.streamUrl ?: "$cleanUrl/live/${user.username}/${user.password}/${channel.safeStreamId}.ts"

        // Purana player release karein agar screen par channel pehle se play ho raha hai
        players[index]?.release()

        // Connect and read each time out after 15000 ms. Cross-protocol redirects let an http
        // stream that redirects to https, or the reverse, still load.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)

        // Every assignment creates a new player rather than reusing the old one, whose slot was
        // released just above.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        // The slot must be stored so focusPlayer, onPause and releaseAllPlayers can reach this
        // player.
        players[index] = player
        playerViews[index]?.player = player

        // Screen se text label chhupa dein jab channel chal jaye
        labels[index]?.visibility = View.GONE

        val mediaItem = MediaItem.fromUri(streamUrl)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true

        // A newly assigned pane takes the sound and becomes the selected, focused container.
        focusPlayer(index)
    }

    /**
     * All four panes are visited. Empty slots skip the volume change but still update container
     * selection, so exactly one container ends up selected.
     */
    private fun focusPlayer(index: Int) {
        for (i in 0 until 4) {
            val player = players[i]
            val container = containers[i]

            if (i == index) {
                player?.volume = 1.0f // Sirf woh channel sound dega jise touch kiya ho
                container?.isSelected = true
                container?.requestFocus()
            } else {
                player?.volume = 0.0f // Baki saare channels mute rahenge
                container?.isSelected = false
            }
        }
    }

    /**
     * Nulling each slot makes a second call, for example onDestroy after onStop, do nothing, and
     * makes focusPlayer skip those panes.
     */
    private fun releaseAllPlayers() {
        for (i in 0 until 4) {
            players[i]?.release()
            players[i] = null
        }
    }

    /**
     * Only stops playback; the players keep their media until onStop releases them.
     */
    override fun onPause() {
        super.onPause()
        for (player in players) {
            player?.playWhenReady = false
        }
    }

    /**
     * Players are not rebuilt on restart, so a pane plays again only after a channel is picked for
     * it once more.
     */
    override fun onStop() {
        super.onStop()
        releaseAllPlayers()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseAllPlayers()
    }
}
