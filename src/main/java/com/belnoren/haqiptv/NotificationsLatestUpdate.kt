/*
 * Speaks a notification only when the first item's id differs from the last id spoken, storing
 * that id first.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.NotificationItem

fun DashboardActivity.updateLatestNotification(notifications: List<NotificationItem>) {
    val latest = notifications.firstOrNull()
    if (latest != null && latest.id != lastShownNotificationId) {
        lastShownNotificationId = latest.id
        speakNotification()
    }
}
