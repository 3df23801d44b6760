/*
 * Collects every notification list the database emits and passes each one to
 * updateLatestNotification, suspending until cancelled.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.AppDatabase
import kotlinx.coroutines.flow.collectLatest

suspend fun DashboardActivity.observeAllNotifications(db: AppDatabase) {
    db.notificationDao().getAllNotifications().collectLatest { notifications ->
        updateLatestNotification(notifications)
    }
}
