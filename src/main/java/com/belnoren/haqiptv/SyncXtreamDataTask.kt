/*
 * Callable wrapper that delegates an Xtream sync for the given user to the activity.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.IPTVUser

class SyncXtreamDataTask(private val activity: MainActivity, private val selectedUser: IPTVUser) {
    suspend operator fun invoke(): Boolean {
        return activity.syncXtreamData(selectedUser)
    }
}
