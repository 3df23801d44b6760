/*
 * Room access for saved IPTV user profiles. Lists come newest first by descending id, and
 * getAllUsers streams updates as a Flow. The Sync variants block the calling thread, which Room
 * rejects on the main thread unless the database allows it.
 */
package com.belnoren.haqiptv.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface IPTVUserDao {

    @Query("SELECT * FROM iptv_users ORDER BY id DESC")
    fun getAllUsers(): Flow<List<IPTVUser>>

    @Query("SELECT * FROM iptv_users ORDER BY id DESC LIMIT 1")
    suspend fun getLastInsertedUser(): IPTVUser?

    @Query("SELECT * FROM iptv_users WHERE id = :userId LIMIT 1")
    suspend fun getUserById(userId: Int): IPTVUser?

    @Query("SELECT * FROM iptv_users WHERE id = :userId LIMIT 1")
    fun getUserByIdSync(userId: Int): IPTVUser?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: IPTVUser)

    /**
     * REPLACE removes any row with the same id and inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUserSync(user: IPTVUser)

    /**
     * Matches by id and changes nothing if no row has it.
     */
    @Update
    suspend fun updateUser(user: IPTVUser)

    @Delete
    suspend fun deleteUser(user: IPTVUser)
}
