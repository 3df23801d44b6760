/*
 * Stores parental-control settings in a private SharedPreferences file: a set of locked category
 * ids, a password and three on/off locks for channels, movies and series. Every setter uses
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.belnoren.haqiptv.utils

import android.content.Context
import android.content.SharedPreferences

class ParentalLockManager(context: Context) {

    companion object {
        private const val KEY_LOCKED_CAT_IDS = "locked_category_ids" // Set
        private const val KEY_PASSWORD = "parental_password"
        private const val DEFAULT_PASSWORD = "0000"
        
        // Feature Toggles
        private const val KEY_LOCK_CHANNELS = "lock_adult_channels"
        private const val KEY_LOCK_MOVIES = "lock_adult_movies"
        private const val KEY_LOCK_SERIES = "lock_adult_series"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("HaqIptvParentalPrefs", Context.MODE_PRIVATE)

    // 1. Category Lock Management
    fun isCategoryLocked(categoryId: String): Boolean {
        val set = prefs.getStringSet(KEY_LOCKED_CAT_IDS, emptySet()) ?: emptySet()
        return set.contains(categoryId)
    }

    fun setCategoryLock(categoryId: String, isLocked: Boolean) {
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // adding or removing; adding an id already present or removing an absent one leaves it
        // unchanged.
        val set = prefs.getStringSet(KEY_LOCKED_CAT_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        if (isLocked) set.add(categoryId) else set.remove(categoryId)
        prefs.edit().putStringSet(KEY_LOCKED_CAT_IDS, set).apply()
    }

    fun getLockedCategoryIds(): Set<String> {
        return prefs.getStringSet(KEY_LOCKED_CAT_IDS, emptySet()) ?: emptySet()
    }
    
    // 2. Password Management
    fun getPassword(): String {
        // Until changePassword stores a value, DEFAULT_PASSWORD is returned.
        return prefs.getString(KEY_PASSWORD, DEFAULT_PASSWORD) ?: DEFAULT_PASSWORD
    }
    
    fun changePassword(newPass: String) {
        prefs.edit().putString(KEY_PASSWORD, newPass).apply()
    }

    // 3. Feature Toggles (Blanket Lock)
    fun isChannelsLocked(): Boolean = prefs.getBoolean(KEY_LOCK_CHANNELS, false)
    /**
     * Each blanket lock reads false until it is set, so channels, movies and series start
     * unlocked.
     */
    fun setChannelsLock(isLocked: Boolean) = prefs.edit().putBoolean(KEY_LOCK_CHANNELS, isLocked).apply()
    
    fun isMoviesLocked(): Boolean = prefs.getBoolean(KEY_LOCK_MOVIES, false)
    fun setMoviesLock(isLocked: Boolean) = prefs.edit().putBoolean(KEY_LOCK_MOVIES, isLocked).apply()
    
    fun isSeriesLocked(): Boolean = prefs.getBoolean(KEY_LOCK_SERIES, false)
    fun setSeriesLock(isLocked: Boolean) = prefs.edit().putBoolean(KEY_LOCK_SERIES, isLocked).apply()
}
