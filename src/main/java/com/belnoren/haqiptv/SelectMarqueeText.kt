/*
 * Selects the marquee TextView so it scrolls; does nothing if absent.
 */
package com.belnoren.haqiptv

import android.widget.TextView

fun DashboardActivity.selectMarqueeText() {
    findViewById<TextView>(R.id.marqueeText)?.isSelected = true
}
