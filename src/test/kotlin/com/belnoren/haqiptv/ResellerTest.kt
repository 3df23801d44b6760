// A reseller adds an account on the panel from ListUsersActivity's form (AddUserClickListener ->
// handleAddUserClick -> AddUserTask); the new account then logs in through MainActivity's Xtream form.
package com.belnoren.haqiptv

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.belnoren.haqiptv.utils.SessionManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResellerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun resellerAddsAccountThatCanLogIn() {
        clearDatabase()
        // A time-based name gives each run a username no earlier run has used.
        val name = "r${System.currentTimeMillis()}"
        val screen = Robolectric.buildActivity(ListUsersActivity::class.java).setup()
        val list = screen.get()
        list.findViewById<View>(R.id.btnAddPanelUser).performClick()
        // The form is the latest dialog opened by the button above; field() looks up views inside
        // it.
        val form = ShadowDialog.getLatestDialog()
        fun field(id: Int) = form.findViewById<EditText>(id)
        field(R.id.etUsername).setText(name)
        field(R.id.etUserEmail).setText("$name@example.com")
        // Without an expiry date and a key, the form is refused with a toast.
        form.findViewById<View>(R.id.btnSubmitUser).performClick()
        assertEquals("Please fill all fields!", ShadowToast.getTextOfLatestToast())

        // the expiry comes from the date picker
        val expiry = LocalDate.now().plusDays(10)
        // The expiry field opens a DatePickerDialog. Its month is 0-based, so March (monthValue 3)
        // is passed as 2.
        field(R.id.etExpiryDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(expiry.year, expiry.monthValue - 1, expiry.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The field must show the date in ISO form, as LocalDate.toString gives, for example
        // 2024-03-15.
        assertTrue(waitFor { field(R.id.etExpiryDate).text.toString() == expiry.toString() })

        // the panel refuses a wrong key and the form stays; the reseller's key adds the account
        field(R.id.etUserKey).setText("WRONG-KEY")
        form.findViewById<View>(R.id.btnSubmitUser).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Invalid reseller key" })
        // A refused key keeps the form open, so the same fields can be corrected and submitted
        // again.
        assertTrue(form.isShowing)
        field(R.id.etUserKey).setText("RESELLER-KEY-1")
        form.findViewById<View>(R.id.btnSubmitUser).performClick()
        // Only a successful add closes the form. Its toast names the account and then its
        // generated password.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("User added: $name password ") == true })
        assertFalse(form.isShowing)
        // The password is the word after " password " up to the next space. For "User added: r1
        // password ab12 …" this gives "ab12".
        val password = ShadowToast.getTextOfLatestToast().substringAfter(" password ").substringBefore(" ")

        // the new account logs in (Add User -> MainActivity's Xtream form)
        list.findViewById<View>(R.id.btnAddUser).performClick()
        // The Add User button's intent opens MainActivity's login form.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        main.findViewById<View>(R.id.btnXtream).performClick()
        mapOf(R.id.etXtreamName to "Panel", R.id.etXtreamUser to name, R.id.etXtreamPass to password, R.id.etXtreamUrl to PROVIDER)
            .forEach { (id, text) -> main.findViewById<EditText>(id).setText(text) }
        main.findViewById<View>(R.id.btnXtreamLoginSubmit).performClick()
        // Success is judged by the dashboard starting and the session holding the new username.
        assertTrue(waitFor { shadowOf(main).nextStartedActivity?.component?.className == DashboardActivity::class.java.name })
        assertEquals(name, SessionManager(app).user!!.username)
        // the list stops watching the users table: it would put this session's user back into the next test's empty table
        screen.pause().stop().destroy()
    }
}
