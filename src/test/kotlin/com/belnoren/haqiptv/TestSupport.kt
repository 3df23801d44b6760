// Shared by the tests: the stand-in server's address (stubs/, started by .ci/run) and its request log, and
// waiting for the app's background work (coroutines on real threads, the main looper paused).
package com.belnoren.haqiptv

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf

const val PROVIDER = "http://127.0.0.1:8080"

fun requestLog(): List<String> = File("stubs/out/requests.log").takeIf { it.exists() }?.readLines() ?: emptyList()

/** Runs the main looper until [done] holds (or 15 s pass); returns whether it held. */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(100)
    }
    return false
}
