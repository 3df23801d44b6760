/*
 * Sets txt_expiry_date with an "ID Expiry:" prefix, replacing fillAccountInfo's text.
 */
package com.belnoren.haqiptv

import android.widget.TextView

fun DashboardActivity.showExpiryText(expDate: String) {
    findViewById<TextView>(R.id.txt_expiry_date).text = "ID Expiry: $expDate"
}
