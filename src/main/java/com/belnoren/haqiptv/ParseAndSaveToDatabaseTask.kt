/*
 * Callable wrapper that hands raw M3U text and the chosen user's id to the activity's parser.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.IPTVUser

class ParseAndSaveToDatabaseTask(private val activity: MainActivity, private val m3uData: String, private val selectedUser: IPTVUser) {
    suspend operator fun invoke(): Boolean {
        return activity.parseAndSaveToDatabase(m3uData, selectedUser.id)
    }
}
