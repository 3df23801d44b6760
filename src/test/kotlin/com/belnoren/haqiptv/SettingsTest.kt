// Settings (parental lock behind the PIN, change PIN), ParentalControlActivity's list, AccountActivity.
package com.belnoren.haqiptv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts from an emptied database. PIN dialogs are answered through answer(), which
 * types into the latest dialog and confirms it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = clearDatabase()

    @Test
    fun pinGuardsLockOptionsAndChanges() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        settings.findViewById<View>(R.id.btn_change_password).performClick()
        // The first dialog checks the current PIN, which is "0000" on a fresh install. The second
        // takes the new PIN.
        answer("0000")
        answer("1234")
        assertEquals("PIN Updated Successfully!", ShadowToast.getTextOfLatestToast())
        settings.findViewById<View>(R.id.btn_parental_lock).performClick()
        // The new PIN now opens the lock options.
        answer("1234")
        val options = dialog()
        assertEquals("Lock Adult Movies", options.listView.adapter.getItem(1))
        // Item 1 is toggled, with null for the view and 1 for both position and id; then the
        // choice is saved.
        options.listView.performItemClick(null, 1, 1L)
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper is run so the save and its toast happen before the assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Parental Lock Settings Saved!", ShadowToast.getTextOfLatestToast())

        val list = Robolectric.buildActivity(ParentalControlActivity::class.java, Intent(app, ParentalControlActivity::class.java)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvParentalCategories)
        // Without a measure and layout the RecyclerView has no children. A 1000 by 1000 box fits
        // all three rows.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvParentalCategoryName).text.toString() + ": " + it.findViewById<TextView>(R.id.tvParentalLockStatus).text
        }
        // Only the movies lock was switched on, so it alone reads Locked.
        assertEquals(listOf("Adult Live Channels: Unlocked", "Adult Movies VOD: Locked", "Adult TV Series: Unlocked"), rows)
    }

    /** A wrong PIN opens neither the lock options nor the new-PIN dialog; a new PIN must have 4 digits. */
    @Test
    fun wrongPinsAreRefused() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        settings.findViewById<View>(R.id.btn_parental_lock).performClick()
        // The field's hint must not show the default PIN.
        assertFalse(field().hint.contains("0000"))  // the hint keeps the default PIN to itself
        answer("1111")
        assertEquals("Incorrect PIN!", ShadowToast.getTextOfLatestToast())
        // After a wrong PIN the latest dialog is the closed PIN dialog, so no options dialog
        // opened.
        assertFalse(dialog().isShowing)
        settings.findViewById<View>(R.id.btn_change_password).performClick()
        answer("0000")
        // A two-digit PIN is refused.
        answer("12")
        assertEquals("PIN must be 4 digits!", ShadowToast.getTextOfLatestToast())
        settings.findViewById<View>(R.id.btn_change_password).performClick()
        answer("0000")
        // The correct current PIN leaves the new-PIN dialog open.
        assertTrue(dialog().isShowing)
    }

    @Test
    fun accountActivityShowsTheStoredPremiumAccount() {
        // What a premium login stores (DashboardActivity.handleSuccess); the licence server here always refuses.
        val expiry = LocalDate.now().plusDays(30).toString()
        // These are the preference keys AccountActivity reads. The expiry is kept in the future so
        // the account counts as premium.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("username", "ali").putString("email", "ali@example.com")
            .putString("max_connections", "2").putString("activation_date", "2025-01-01").putString("expiry_date", expiry).apply()
        val account = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()
        val shown = listOf(R.id.tvUsername, R.id.tvEmail, R.id.tvMaxConn, R.id.tvActivation, R.id.tvExpiry, R.id.tvStatus)
            .map { account.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Username: ali", "Email: ali@example.com", "Max Connections: 2", "Activation Date: 2025-01-01",
            "Expiry Date: $expiry", "Account Type: Premium Member"), shown)
        account.findViewById<View>(R.id.btnBack).performClick()
        // The back button starts the dashboard rather than only finishing.
        assertEquals(DashboardActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
    }

    /**
     * The cast assumes the dialogs are appcompat AlertDialogs.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The dialog's EditText is the first child of appcompat's custom frame, where a view set on
     * the dialog is placed.
     */
    private fun field() = dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    /** Types into the latest dialog's field and presses its positive button. */
    private fun answer(text: String) {
        val dialog = dialog()
        field().setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs posted work, such as toasts and the next dialog, before the caller checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
