package com.belnoren.haqiptv

/**
 * Fills the edit form from editingUser and does nothing when it is null.
 */
fun populateEditingUser(activity: MainActivity) { activity.editingUser?.let { activity.populateEditFields(it) } }
