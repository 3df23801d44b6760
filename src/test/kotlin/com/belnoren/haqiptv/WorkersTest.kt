// Background work (IPTVDataSyncWorker, HeartbeatWorker under WorkManager's test driver) and UserInfoManager's dialog.
package com.belnoren.haqiptv

import android.content.Context
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.repository.IPTVRepository
import com.belnoren.haqiptv.utils.SessionManager
import com.belnoren.haqiptv.utils.UserInfoManager
import com.belnoren.haqiptv.worker.IPTVDataSyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun syncWorkerSyncsTheLoggedInUser() {
        val db = AppDatabase.getDatabase(app)
        runBlocking {
            db.iptvUserDao().insertUser(IPTVUser(profileName = "Home", loginType = "Xtream", username = "demo", password = "demo", serverUrl = PROVIDER))
            SessionManager(app).saveUser(db.iptvUserDao().getLastInsertedUser()!!)
        }
        val before = requestLog().size
        val result = runBlocking { TestListenableWorkerBuilder<IPTVDataSyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("Fast Road", "Late Show 18+", "Quiet Harbor"), runBlocking { db.movieDao().getAllMovies() }.map { it.name })
        assertEquals(listOf("Harbor Police", "Office Days"), runBlocking { db.seriesDao().getAllSeries() }.map { it.name })
        val log = requestLog().drop(before)
        listOf("get_live_streams", "get_vod_streams", "get_series&").forEach { a -> assertTrue(log.any { "action=$a" in it && "username=demo" in it }) }
    }

    @Test
    fun heartbeatIsReportedAndRefused() {
        // The email a premium login stores (DashboardActivity.handleSuccess); the licence server here always refuses it.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("email", "ali@example.com").apply()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val before = requestLog().size
        val dashboard = openDashboard()
        val heartbeat = "POST https://auth-server.example/player-control/heartbeat.php form email=ali%40example.com&device_id="
        assertTrue(waitFor { requestLog().drop(before).any { it.startsWith(heartbeat, 20) && it.endsWith("-> 401") } })
        dashboard.finish()
    }

    @Test
    fun userInfoDialogShowsFreshAccountInfo() {
        val dashboard = openDashboard()
        var expiry: String? = null
        UserInfoManager(dashboard, dashboard, IPTVRepository()) { expiry = it }.showUserInfoDialog(SessionManager(app).getUser()!!)
        val dialog = ShadowDialog.getLatestDialog()
        val text = { id: Int -> dialog.findViewById<TextView>(id).text.toString() }
        assertTrue(waitFor { expiry != null })
        val day = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        assertEquals(listOf("Username: demo", "Trial: No", "Active Connections: 1", "Max Connections: 2", "Expiry Date: " + day.format(Date(expiry!!.toLong() * 1000))),
            listOf(R.id.tv_username, R.id.tv_trial, R.id.tv_active_cons, R.id.tv_max_cons, R.id.tv_expiry).map(text))
    }

    private fun openDashboard() = Robolectric.buildActivity(DashboardActivity::class.java, login()).setup().get()
}
