/*
 * Decides whether premium features may be used, from an activation flag and a trial clock kept in
 * shared preferences, and sends users without access to a WhatsApp chat. canAccessPremiumFeatures
 * goes through isPremium and isTrialActive. The trial clock starts the first time
 * getDaysSinceInstall runs, so any of these checks may write a timestamp.
 */
package com.belnoren.haqiptv.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.belnoren.haqiptv.data.local.IPTVUser
import com.belnoren.haqiptv.data.repository.IPTVRepository

object PremiumCheck {
    private const val PREFS_NAME = "HaqTrialPrefs"
    private const val KEY_FIRST_LAUNCH = "first_launch_timestamp"
    private const val TRIAL_DAYS = 3
    private const val WHATSAPP_NUMBER = "15555550100"

    /**
     * Check if the user is fully activated (Premium).
     */
    fun isPremium(context: Context): Boolean {
        // This reads a different preferences file from the trial clock, and nothing in this object
        // ever sets the flag to true.
        val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("is_activated", false)
    }

    /**
     * Asks the licence server whether the premium account is still valid. A refusal, an error or
     * no answer all count as not premium.
     */
    suspend fun verifyWithServer(email: String, password: String): Boolean {
        // A one-off user is built only for this call, with the email passed as the Xtream
        // username.
        val user = IPTVUser(profileName = "PremiumCheck", loginType = "Xtream", username = email, password = password)
        return IPTVRepository().authenticatePremium(user)?.status == "success"
    }

    /**
     * Get the number of days since the app was first launched.
     */
    fun getDaysSinceInstall(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0)
        
        // Zero means no timestamp exists yet, so the first call records now and returns 0, and
        // later calls measure from that saved instant.
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            prefs.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).apply()
        }
        
        val now = System.currentTimeMillis()
        // Integer division truncates. 259,199,999 ms gives 2 days, so the trial is still on, while
        // 259,200,000 ms gives 3, which ends it.
        val diff = now - firstLaunch
        // Milliseconds per day
        return diff / 86400000
    }

    /**
     * Check if the trial is still active (Under 3 days old)
     */
    fun isTrialActive(context: Context): Boolean {
        if (isPremium(context)) return true
        return getDaysSinceInstall(context) < TRIAL_DAYS
    }

    /**
     * Check if user can access premium features (Trial or Premium)
     */
    fun canAccessPremiumFeatures(context: Context): Boolean {
        return isPremium(context) || isTrialActive(context)
    }

    /**
     * Show a "Required Premium Access" toast and open WhatsApp
     */
    fun showPremiumRequiredToast(context: Context) {
        Toast.makeText(context, "Required Premium Access", Toast.LENGTH_LONG).show()
        openWhatsApp(context)
    }

    fun openWhatsApp(context: Context, msg: String? = null) {
        val defaultMsg = "Hello Haq IPTV, I want to get premium access. My trial has expired. (Required Premium Access)"
        val whatsappMsg = msg ?: defaultMsg
        
        try {
            // Uri.encode escapes spaces and punctuation in the message, so the whole text stays
            // one query value.
            val url = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER&text=${Uri.encode(whatsappMsg)}"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                // The new-task flag lets this start an activity from a context that is not itself
                // an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure to start the view, such as no app being able to handle it, ends here
            // with a short toast instead of a crash.
            Toast.makeText(context, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
        }
    }
}
