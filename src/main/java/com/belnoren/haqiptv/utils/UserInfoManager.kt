/*
 * Shows a dialog with an IPTV account's connection, trial and date details, first from the stored
 * user and then from a fresh server login. The nested updateUI fills every field from a UserInfo.
 * When that info is null it uses defaults and the user's stored expiry. refreshFromServer runs the
 * login in the owner's lifecycle scope and feeds the result to updateUI. It then passes any new
 * expiry to onExpiryUpdated.
 */
package com.belnoren.haqiptv.utils

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.belnoren.haqiptv.R
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.remote.UserInfo
import com.belnoren.haqiptv.data.repository.IPTVRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserInfoManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val repository: IPTVRepository,
    private val onExpiryUpdated: ((String) -> Unit)? = null
) {

    fun showUserInfoDialog(user: IPTVUser) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_user_info, null)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        val tvUsername = dialogView.findViewById<TextView>(R.id.tv_username)
        val tvTrial = dialogView.findViewById<TextView>(R.id.tv_trial)
        val tvActiveCons = dialogView.findViewById<TextView>(R.id.tv_active_cons)
        val tvMaxCons = dialogView.findViewById<TextView>(R.id.tv_max_cons)
        val tvCreated = dialogView.findViewById<TextView>(R.id.tv_activation)
        val tvExpiry = dialogView.findViewById<TextView>(R.id.tv_expiry)
        val btnRefresh = dialogView.findViewById<Button>(R.id.btn_refresh_info)

        // One formatter in the device locale serves both date fields, and the pattern gives forms
        // like Mar 07, 2024.
        val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())

        fun updateUI(info: UserInfo?) {
            tvUsername.text = "Username: ${user.username}"
            // Only the exact string "1" counts as a trial, and null info, "0" or any other value
            // shows No.
            tvTrial.text = if (info?.is_trial == "1") "Trial: Yes" else "Trial: No"
            
            // Connection Logic (default to 1 if missing or zero)
            val active = info?.active_connections
            // Null, "0" and the literal text "null" all show as 1, so a server reporting zero
            // connections still displays 1.
            val displayActive = if (active == null || active == "0" || active == "null") "1" else active
            tvActiveCons.text = "Active Connections: $displayActive"
            
            val max = info?.max_connections
            // A missing max shows 0, unlike the active count, which falls back to 1.
            val displayMax = if (max == null || max == "null") "0" else max
            tvMaxCons.text = "Max Connections: $displayMax"
            
            // activationDate wins over created_at when both are present.
            val createdUnix = info?.activationDate ?: info?.created_at
            val activationStr = if (createdUnix != null && createdUnix != "null" && createdUnix != "0") {
                try {
                    // Digit-only strings are Unix seconds, so "1700000000" becomes
                    // 1,700,000,000,000 ms before formatting. Other text is shown as it is. An
                    // empty or over-long digit string passes this test, throws in toLong and shows
                    // N/A.
                    if (createdUnix.all { it.isDigit() }) 
                        sdf.format(Date(createdUnix.toLong() * 1000)) else createdUnix
                } catch (e: Exception) { "N/A" }
            } else "N/A"
            tvCreated.text = "Activation Date: $activationStr"
            
            // Without fresh info (before or after a failed refresh) the stored expiry is shown.
            val expDateStr = info?.expiryDate ?: info?.exp_date ?: user.expiryDate
            // Null, "0" and "null" all mean there is no expiry, and the field shows Unlimited.
            if (expDateStr != null && expDateStr != "null" && expDateStr != "0") {
                try {
                    val display = if (expDateStr.all { it.isDigit() }) 
                        sdf.format(Date(expDateStr.toLong() * 1000)) else expDateStr
                    tvExpiry.text = "Expiry Date: $display"
                } catch (e: Exception) { tvExpiry.text = "Expiry Date: Error" }
            } else {
                tvExpiry.text = "Expiry Date: Unlimited"
            }
        }

        fun refreshFromServer() {
            lifecycleOwner.lifecycleScope.launch {
                // Disabling the button keeps a second tap from starting an overlapping refresh
                // while this one runs.
                btnRefresh.isEnabled = false
                btnRefresh.text = "Updating..."
                try {
                    // The login runs on the IO dispatcher, and the coroutine comes back to the
                    // main thread afterwards, so the views below are updated on the UI thread.
                    val response = withContext(Dispatchers.IO) {
                        repository.authenticate(user)
                    }
                    // user_info is preferred over userData. When both are null the dialog keeps
                    // what it already shows and no callback fires.
                    val freshInfo = response?.user_info ?: response?.userData
                    if (freshInfo != null) {
                        updateUI(freshInfo)
                        val expiry = freshInfo.expiryDate ?: freshInfo.exp_date
                        // The callback gets the raw expiry string, not the formatted one, and only
                        // when the server sent one.
                        expiry?.let { onExpiryUpdated?.invoke(it) }
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show()
                } finally {
                    // finally restores the button after a success, an empty reply or an error
                    // alike.
                    btnRefresh.isEnabled = true
                    btnRefresh.text = "Refresh Info"
                }
            }
        }

        // Show local data first
        updateUI(null)

        // The button is wired before the dialog appears, so manual retries work as soon as the
        // automatic refresh below finishes and re-enables it.
        btnRefresh.setOnClickListener { refreshFromServer() }
        dialog.show()
        
        // Auto-refresh
        refreshFromServer()
    }
}
