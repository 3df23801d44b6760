/*
 * A settings screen with a back button, a parental-lock entry and a change-PIN entry. Both lock
 * paths first ask for the current PIN and compare the typed text with
 * ParentalLockManager.getPassword() as plain strings. On a match, the parental-lock path opens a
 * dialog of three category toggles, and the change-PIN path opens new-PIN entry. The toggles write
 * the lock flags back only on Save Changes, and a new PIN is stored only when it is exactly four
 * characters long.
 */
package com.belnoren.haqiptv

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belnoren.haqiptv.utils.ParentalLockManager
import android.os.Bundle

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // ✅ 1. Back Button
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // ✅ 2. Parental Lock
        val btnParentalLock = findViewById<LinearLayout>(R.id.btn_parental_lock)
        // The try covers building the manager and the dialog. The Confirm callback runs later,
        // after this block has returned.
        btnParentalLock.setOnClickListener {
            try {
                val lockManager = ParentalLockManager(this)

                // PIN Verification Step
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Parental Control")
                builder.setMessage("Enter your 4-digit PIN to access restrictions.")

                val input = EditText(this).apply {
                    // The number class with the password variation gives a numeric keypad and
                    // masks the digits while typing.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    hint = "Enter 4-digit PIN"
                    val pad = 50
                    setPadding(pad, 40, pad, 40)
                }
                builder.setView(input)

                builder.setPositiveButton("Confirm") { dialog, _ ->
                    val enteredPin = input.text.toString()
                    // The comparison is exact string equality, so "0123" and "123" count as
                    // different PINs.
                    val correctPin = lockManager.getPassword()

                    // PIN Match होने पर अगला लॉजिक
                    if (enteredPin == correctPin) {
                        dialog.dismiss()
                        showLockOptionsDialog(this, lockManager)
                    } else {
                        // AlertDialog buttons close the dialog anyway, so a wrong PIN means
                        // tapping the entry again to retry.
                        Toast.makeText(this, "Incorrect PIN!", Toast.LENGTH_SHORT).show()
                    }
                }
                builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                builder.create().show()

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Error loading lock settings: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        // ✅ 3. Change Password (Change PIN Logic)
        val btnChangePassword = findViewById<LinearLayout>(R.id.btn_change_password)
        btnChangePassword.setOnClickListener {
            openChangePinDialog()
        }
    }

    // PIN बदलने के लिए फंक्शन
    private fun openChangePinDialog() {
        // Each dialog gets its own ParentalLockManager instance, which is then passed on to
        // showNewPinDialog.
        val lockManager = ParentalLockManager(this)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Verify Current PIN")

        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Enter current PIN"
        }
        builder.setView(input)

        builder.setPositiveButton("Verify") { dialog, _ ->
            val enteredPin = input.text.toString()
            // The same exact-string check as the parental-lock path.
            if (enteredPin == lockManager.getPassword()) {
                dialog.dismiss()
                showNewPinDialog(lockManager)
            } else {
                Toast.makeText(this, "Incorrect PIN!", Toast.LENGTH_SHORT).show()
            }
        }
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    private fun showNewPinDialog(lockManager: ParentalLockManager) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Set New PIN")

        val input = EditText(this).apply {
            // Unlike the verify fields, there is no password variation here, so the new PIN stays
            // visible while typing.
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Enter new 4-digit PIN"
            // The LengthFilter stops input at four characters, so the length check below only
            // rejects shorter entries; "12" shows the error toast.
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        builder.setView(input)

        builder.setPositiveButton("Save") { _, _ ->
            val newPin = input.text.toString()
            // The old PIN stays in effect on any rejected entry.
            if (newPin.length == 4) {
                lockManager.changePassword(newPin)
                Toast.makeText(this, "PIN Updated Successfully!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "PIN must be 4 digits!", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    // 4. Categories Toggle Dialog
    private fun showLockOptionsDialog(context: Context, lockManager: ParentalLockManager) {
        // The labels read index 0 channels, 1 movies, 2 series.
        val items = arrayOf("Lock Adult Channels", "Lock Adult Movies", "Lock Adult Series")
        // The order must match both items and the indexes Save Changes reads below.
        val checkedItems = booleanArrayOf(
            lockManager.isChannelsLocked(),
            lockManager.isMoviesLocked(),
            lockManager.isSeriesLocked()
        )

        // Built on the context passed in, which is this activity. The boxes start from the stored
        // flags, so they show the current state.
        AlertDialog.Builder(context)
            .setTitle("Select Categories to Restrict")
            // Each click only marks checkedItems; Save Changes stores them and Back leaves them.
            .setMultiChoiceItems(items, checkedItems) { _, which, isChecked -> checkedItems[which] = isChecked }
            .setPositiveButton("Save Changes") { dialog, _ ->
                lockManager.setChannelsLock(checkedItems[0])
                lockManager.setMoviesLock(checkedItems[1])
                lockManager.setSeriesLock(checkedItems[2])
                dialog.dismiss()
                // Shown after the three setters return and the dialog is dismissed.
                Toast.makeText(context, "Parental Lock Settings Saved!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Back") { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }
}
