/*
 * Sends a new user's fields to the repository's addUser call at a fixed panel URL, then reports
 * the result with a toast.
 */
package com.belnoren.haqiptv

import android.app.AlertDialog
import android.app.ProgressDialog
import android.widget.Toast

class AddUserTask(
    private val activity: ListUsersActivity,
    private val username: String,
    private val email: String,
    private val key: String,
    private val expiry: String,
    private val progressDialog: ProgressDialog,
    private val alertDialog: AlertDialog
) {
    suspend fun run() {
        try {
            val result = activity.repository.addUser(
                "https://panel-host.example/h-panel/",
                username,
                email,
                key,
                expiry
            )
            // The progress dialog is closed on every path (success, failure or exception) before
            // any toast appears.
            progressDialog.dismiss()
            // A null result takes the failure branch, showing "Failed to add user".
            if (result?.status == "success") {
                Toast.makeText(activity, result?.message ?: "User Added Successfully", Toast.LENGTH_SHORT).show()
                // Only a "success" status closes the add-user dialog; otherwise it stays open with
                // its inputs.
                alertDialog.dismiss()
            } else {
                Toast.makeText(activity, result?.message ?: "Failed to add user", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            progressDialog.dismiss()
            Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
