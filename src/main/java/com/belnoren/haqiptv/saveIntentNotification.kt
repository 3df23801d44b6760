package com.belnoren.haqiptv

import android.util.Log
import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.NotificationItem

/**
 * Stores a notification's title and message, either of which may be null, as a new row and logs
 * that it was saved.
 */
fun saveIntentNotification(activity: MainActivity, title: String?, message: String?) {
    val notification = NotificationItem(title = title, message = message)
    // This insert goes through AppDatabase.getDatabase, not activity.db, and runs on the calling
    // thread.
    AppDatabase.getDatabase(activity.applicationContext).notificationDao().insert(notification)
    Log.d("FCM_INTENT", "Notification saved from intent")
}
