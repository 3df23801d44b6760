/*
 * Shows the details of one VOD movie and lets the user play it, download it or mark it as a
 * favorite. onCreate copies the stream identity from intent extras into fields, and the views, the
 * details request and the favorite check all read those fields, so the extras must be read first.
 * Details come from the repository in a lifecycle coroutine and overwrite the placeholders set in
 * initViews. Play and download build the same stream URL from the saved session user. Favorite
 * state lives in the local database, keyed by stream id and the type "VOD"; it is read on an IO
 * dispatcher and shown on the star button on the main thread.
 */
package com.belnoren.haqiptv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.FavoriteItem
import com.belnoren.haqiptv.data.remote.VodInfoResponse
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.PremiumCheck
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailsActivity : AppCompatActivity() {

    private lateinit var ivBackground: ImageView
    private lateinit var ivPoster: ImageView
    private lateinit var tvMovieTitleTop: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvReleaseDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvGenre: TextView
    private lateinit var tvCast: TextView
    private lateinit var tvDescription: TextView
    private lateinit var rbRating: RatingBar
    private lateinit var progressBar: ProgressBar
    /**
     * Shows the stored favorite state as a star drawable; only checkIsFavorite changes its image.
     */
    lateinit var btnFavorite: ImageButton

    private val repository = IPTVRepository()
    
    /**
     * Filled from intent extras in onCreate, and an empty string when an extra is missing;
     * streamId is the key for the VOD info request, the stream URL and the favorite row.
     */
    private var streamId = ""
    private var movieName = ""
    private var streamIcon = ""
    private var categoryId = ""
    /**
     * Used as the file extension both in the built stream URL and in the download file name; it
     * stays mp4 when the extra is absent.
     */
    private var containerExtension = "mp4"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_details)

        streamId = intent.getStringExtra("STREAM_ID") ?: ""
        movieName = intent.getStringExtra("STREAM_NAME") ?: ""
        streamIcon = intent.getStringExtra("STREAM_ICON") ?: ""
        categoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        containerExtension = intent.getStringExtra("CONTAINER_EXTENSION") ?: "mp4"

        // initViews must run first because it assigns the lateinit view fields that the two later
        // calls use.
        initViews()
        loadMovieDetails()
        checkIsFavorite()
    }

    private fun initViews() {
        ivBackground = findViewById(R.id.ivBackground)
        ivPoster = findViewById(R.id.ivPoster)
        tvMovieTitleTop = findViewById(R.id.tvMovieTitleTop)
        tvDirector = findViewById(R.id.tvDirector)
        tvReleaseDate = findViewById(R.id.tvReleaseDate)
        tvDuration = findViewById(R.id.tvDuration)
        tvGenre = findViewById(R.id.tvGenre)
        tvCast = findViewById(R.id.tvCast)
        tvDescription = findViewById(R.id.tvDescription)
        rbRating = findViewById(R.id.rbRating)
        progressBar = findViewById(R.id.progressBar)
        btnFavorite = findViewById(R.id.btnFavorite)

        tvMovieTitleTop.text = movieName
        // The list icon is shown at once as poster and dimmed background; populateUI replaces both
        // when the details carry a movie image.
        Glide.with(this).load(streamIcon).into(ivPoster)
        Glide.with(this).load(streamIcon).into(ivBackground) // Fallback
        ivBackground.alpha = 0.3f

        val btnBack = findViewById<View>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        val btnPlay = findViewById<View>(R.id.btnPlay)
        btnPlay.setOnClickListener { playMovie() }

        val btnDownload = findViewById<View>(R.id.btnDownload)
        btnDownload.setOnClickListener { downloadMovie() }

        btnFavorite.setOnClickListener { toggleFavorite() }
    }

    private fun loadMovieDetails() {
        val session = SessionManager(this)
        // Without a saved user nothing is requested and the progress bar keeps its layout
        // visibility.
        val user = session.getUser() ?: return
        
        // VOD info is not fetched for M3U logins
        if (user.loginType == "M3U") {
            progressBar.visibility = View.GONE
            return
        }

        // The coroutine is bound to the activity lifecycle; the finally block hides the progress
        // bar after success, a null response and an error alike.
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                val response = repository.getVodInfo(user, streamId)
                // A null response keeps the placeholders from initViews and shows no message.
                if (response != null) {
                    populateUI(response)
                }
            } catch (e: Exception) {
                Toast.makeText(this@MovieDetailsActivity, "Error loading details", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun populateUI(data: VodInfoResponse) {
        val info = data.info
        // A missing field, or a missing info block, shows N/A; the plot falls back to empty text.
        tvDirector.text = info?.director ?: "N/A"
        tvReleaseDate.text = info?.releaseDate ?: "N/A"
        tvDuration.text = info?.duration ?: "N/A"
        tvGenre.text = info?.genre ?: "N/A"
        tvCast.text = info?.cast ?: "N/A"
        tvDescription.text = info?.plot ?: ""

        try {
            // The rating string is parsed as a float, so "7.5" gives 7.5; a non-numeric value
            // throws NumberFormatException and the bar is set to 0.
            val rating = info?.rating?.toFloat() ?: 0f
            rbRating.rating = rating
        } catch (e: Exception) {
            rbRating.rating = 0f
        }

        val posterUrl = info?.movieImage
        // Only a non-empty image URL replaces the icon, and the background is dimmed to 0.3 alpha
        // again.
        if (!posterUrl.isNullOrEmpty()) {
            Glide.with(this).load(posterUrl).into(ivPoster)
            Glide.with(this).load(posterUrl).into(ivBackground)
            ivBackground.alpha = 0.3f
        }
    }

    private fun playMovie() {
        val session = SessionManager(this)
        val user = session.getUser() ?: return
        
        val passedUrl = intent.getStringExtra("STREAM_URL")
        val url = if (user.loginType == "M3U" && !passedUrl.isNullOrEmpty()) {
            passedUrl
        } else {
            val server = user.serverUrl?.removeSuffix("/")
            "$server/movie/${user.username}/${user.password}/$streamId.$containerExtension"
        }

        // The player receives the identity fields along with STREAM_TYPE VOD and FULLSCREEN true.
        val intent = Intent(this, LivePlayerActivity::class.java).apply {
            putExtra("STREAM_TYPE", "VOD")
            putExtra("STREAM_URL", url)
            putExtra("STREAM_NAME", movieName)
            putExtra("STREAM_ID", streamId)
            putExtra("STREAM_ICON", streamIcon)
            putExtra("CATEGORY_ID", categoryId)
            putExtra("FULLSCREEN", true)
        }
        startActivity(intent)
    }

    private fun downloadMovie() {
        // Downloads need premium access; without it PremiumCheck is asked to send a request
        // message, and the method returns before any URL is built.
        if (!PremiumCheck.canAccessPremiumFeatures(this)) {
            PremiumCheck.openWhatsApp(this, "Hello Haq IPTV, I want to get premium access. My trial has expired. (Required Premium Access)")
            Toast.makeText(this, "Required Premium Access", Toast.LENGTH_LONG).show()
            return
        }
        val session = SessionManager(this)
        val user = session.getUser() ?: return
        val passedUrl = intent.getStringExtra("STREAM_URL")
        // Same URL rule as in playMovie.
        val url = if (user.loginType == "M3U" && !passedUrl.isNullOrEmpty()) {
            passedUrl
        } else {
            val server = user.serverUrl?.removeSuffix("/")
            "$server/movie/${user.username}/${user.password}/$streamId.$containerExtension"
        }

        // Parsing the URL, setting the destination and enqueueing can throw; any exception is
        // reported in a toast with its message.
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle("Downloading: $movieName")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file goes to Downloads/HAQ_IPTV/<name>.<ext>, using the same extension as the
            // stream URL; a "/" in the name becomes "_".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "HAQ_IPTV/" + "$movieName.$containerExtension".replace('/', '_'))

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The transfer is handed to the system DownloadManager, which shows a notification
            // when it finishes; the returned id is not kept.
            dm.enqueue(request)
            Toast.makeText(this, "Download Started", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Download Failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the database whether a VOD row with this stream id exists and sets the star on or off;
     * toggleFavorite calls it again after each change.
     */
    fun checkIsFavorite() {
        lifecycleScope.launch(Dispatchers.IO) {
            val fav = AppDatabase.getDatabase(this@MovieDetailsActivity)
                .favoriteDao().isFavorite(streamId, "VOD")
            withContext(Dispatchers.Main) {
                if (fav) btnFavorite.setImageResource(android.R.drawable.btn_star_big_on)
                else btnFavorite.setImageResource(android.R.drawable.btn_star_big_off)
            }
        }
    }

    private fun toggleFavorite() {
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = AppDatabase.getDatabase(this@MovieDetailsActivity).favoriteDao()
            // The current state is read from the database, not from the button, so the toggle
            // follows the stored row.
            val isFav = dao.isFavorite(streamId, "VOD")

            // removeFavorite receives a newly built item with the same id and type, not the stored
            // row.
            val item = FavoriteItem(streamId, movieName, streamIcon, "VOD", categoryId)
            if (isFav) {
                dao.removeFavorite(item)
            } else {
                dao.addFavorite(item)
            }
            withContext(Dispatchers.Main) {
                // checkIsFavorite starts its own IO coroutine, so the star may update after the
                // toast appears; the toast text uses the state read before the change.
                checkIsFavorite()
                Toast.makeText(this@MovieDetailsActivity, if (isFav) "Removed from Favorites" else "Added to Favorites", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
