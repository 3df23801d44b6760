/*
 * Forwards a click on the add-user dialog to ListUsersActivity.handleAddUserClick, passing along
 * the four input fields, the activity, the dialog and the clicked view.
 */
package com.belnoren.haqiptv

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

class AddUserClickListener(
    private val usernameInput: EditText,
    private val emailInput: EditText,
    private val keyInput: EditText,
    private val expiryInput: EditText,
    private val activity: ListUsersActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        ListUsersActivity.handleAddUserClick(usernameInput, emailInput, keyInput, expiryInput, activity, dialog, view)
    }
}
