// Saved profiles, chosen, edited and deleted from MainActivity's list, ListUsersActivity and
// ProfileSwitchActivity (which syncs the chosen profile before the dashboard).
package com.belnoren.haqiptv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.utils.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Profiles are written straight into Room by save(). The screens are then driven to choose, edit
 * and delete them, and each result is checked against both the session and the table.
 */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every use fetches the DAO again from AppDatabase.getDatabase.
     */
    private val dao get() = AppDatabase.getDatabase(app).iptvUserDao()
    /**
     * A new SessionManager is made on each access, so every check reads what the activities last
     * stored.
     */
    private val session get() = SessionManager(app)

    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun chooseEditAndDeleteSavedProfiles() {
        // Home is inserted first and gets the lower id. Lists ordered by id descending therefore
        // show Office at row 0 and Home at row 1.
        val home = save("Home", "demo"); val office = save("Office", "forever")

        // MainActivity's list (no session: the setup screen), reached from the Xtream form
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The Xtream form has to be opened before its list button can be reached.
        main.tap(R.id.btnXtream); main.tap(R.id.btnListUsersXtream)
        val rvMain = main.findViewById<RecyclerView>(R.id.rvUsers)
        assertTrue(waitFor { rvMain.adapter!!.itemCount == 2 })
        rvMain.row(1).performClick() // ORDER BY id DESC: Home
        // Choosing a row starts the dashboard and makes that profile the session user.
        assertEquals(DashboardActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(home.id, session.user!!.id)

        // ListUsersActivity: choose
        val list = Robolectric.buildActivity(ListUsersActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvUsers)
        assertTrue(waitFor { rv.adapter!!.itemCount == 2 })
        // Row 0 is Office, the newest profile.
        rv.row(0).performClick()
        assertEquals("Logged in as Office", ShadowToast.getTextOfLatestToast())
        assertEquals(DashboardActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals(office.id, session.user!!.id)

        // edit: MainActivity in edit mode, fields filled from Room, UPDATE USER saves the same row
        rv.row(0).findViewById<View>(R.id.btnEditProfile).performClick()
        // The edit intent from ListUsersActivity opens MainActivity in edit mode for Office.
        val edit = Robolectric.buildActivity(MainActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val name = edit.findViewById<EditText>(R.id.etXtreamName)
        // The fields are filled asynchronously from Room, so the name is awaited before it is
        // changed.
        assertTrue(waitFor { name.text.toString() == "Office" })
        assertEquals("UPDATE USER", edit.findViewById<Button>(R.id.btnXtreamLoginSubmit).text.toString())
        name.setText("Office 2")
        edit.tap(R.id.btnXtreamLoginSubmit)
        // nextStartedActivity is null until the save finishes and the dashboard starts; the safe
        // calls let waitFor retry.
        assertTrue(waitFor { shadowOf(edit).nextStartedActivity?.component?.className == DashboardActivity::class.java.name })
        // The rename must update Office's own row; the count of 2 rules out an insert of a new
        // row.
        assertEquals("Office 2", runBlocking { dao.getUserById(office.id) }!!.profileName)
        assertEquals(2, runBlocking { dao.getAllUsers().first() }.size)

        // delete: confirm; another profile keeps the session, the logged-in one logs out
        assertTrue(waitFor { rv.adapter!!.itemCount == 2 && rv.row(0).findViewById<android.widget.TextView>(R.id.tvProfileName).text == "Office 2" })
        // Row 1 is Home. Office is logged in, so deleting Home must leave the session alone.
        rv.row(1).findViewById<View>(R.id.btnDeleteProfile).performClick()
        confirm()
        assertTrue(waitFor { rv.adapter!!.itemCount == 1 })
        assertEquals(office.id, session.user!!.id)
        // Deleting the logged-in profile clears the session, returns to MainActivity and removes
        // the row.
        rv.row(0).findViewById<View>(R.id.btnDeleteProfile).performClick()
        confirm()
        assertTrue(waitFor { shadowOf(list).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        assertNull(session.user)
        assertNull(runBlocking { dao.getUserById(office.id) })
    }

    @Test
    fun profileSwitchSyncsChosenProfile() {
        val home = save("Home", "demo"); val office = save("Office", "forever")
        // Home is made the active profile so that its delete button is refused below.
        session.saveUser(home)
        // The log size is recorded so that only requests made by the sync are searched.
        val seen = requestLog().size
        val screen = Robolectric.buildActivity(ProfileSwitchActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.rvProfiles)
        assertTrue(waitFor { rv.adapter?.itemCount == 2 })

        // the active profile can't be deleted; another one can, after the confirm
        rv.row(1).findViewById<View>(R.id.btnDeleteProfile).performClick()
        // Row 1 is Home, the active profile; it is refused with a toast and no dialog.
        assertEquals("Cannot delete active profile", ShadowToast.getTextOfLatestToast())
        // edit opens MainActivity in edit mode for that row
        rv.row(0).findViewById<View>(R.id.btnEditProfile).performClick()
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, edit.component!!.className)
        // Row 0 is Office, so the edit intent must carry Office's id along with the edit flag.
        assertTrue(edit.getBooleanExtra("is_edit_mode", false)); assertEquals(office.id, edit.getIntExtra("playlist_id", -1))

        // choose: session, then live/movies/series synced from the provider, then the dashboard
        rv.row(0).performClick()
        // This toast comes only after all three content types have synced.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "All Content Synced Automatically!" })
        assertEquals(office.id, session.user!!.id)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        // The dashboard clears the task, so Back cannot return to the switcher. The flag is masked
        // because other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val log = requestLog().drop(seen)
        // Each of the three lists must have been requested with Office's username, not Home's.
        for (action in listOf("get_live_streams", "get_vod_streams", "get_series"))
            assertTrue(action, log.any { it.contains("action=$action&username=forever") })

        // Office is now active, so Home (row 1) can be deleted after confirming.
        rv.row(1).findViewById<View>(R.id.btnDeleteProfile).performClick()
        confirm()
        assertTrue(waitFor { rv.adapter?.itemCount == 1 })
        assertNull(runBlocking { dao.getUserById(home.id) })
    }

    /**
     * The new row is read back to learn its generated id. This assumes no other insert happens
     * between the two calls.
     */
    private fun save(name: String, account: String): IPTVUser = runBlocking {
        dao.insertUser(IPTVUser(profileName = name, loginType = "Xtream", username = account, password = account, serverUrl = PROVIDER))
        dao.getLastInsertedUser()!!
    }

    /**
     * Presses the positive button of the latest dialog, which is assumed to be the delete
     * confirmation just opened.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}

/**
 * Clicks the view with the given id and then calls waitFor with a condition that always holds. The
 * view must exist, since the result of findViewById is used without a null check.
 */
private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); waitFor { true } }

// A list row as the RecyclerView's adapter makes it
@Suppress("UNCHECKED_CAST")
private fun RecyclerView.row(position: Int): View {
    // The unchecked cast lets createViewHolder and bindViewHolder accept the adapter's own holder
    // type; the suppression above is for this cast.
    val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Each call makes and binds a fresh view without a layout pass. Its click listeners act on the
    // given position, and two calls never return the same view.
    return a.createViewHolder(this, a.getItemViewType(position)).also { a.bindViewHolder(it, position) }.itemView
}
