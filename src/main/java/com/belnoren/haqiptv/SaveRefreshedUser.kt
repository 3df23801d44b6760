/*
 * Writes the updated user through the database's user DAO, suspending until the insert finishes.
 */
package com.belnoren.haqiptv

import com.belnoren.haqiptv.data.local.AppDatabase
import com.belnoren.haqiptv.data.local.IPTVUser

suspend fun DashboardActivity.saveRefreshedUser(updatedUser: IPTVUser) {
    AppDatabase.getDatabase(this@saveRefreshedUser).iptvUserDao().insertUser(updatedUser)
}
