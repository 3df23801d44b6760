// Shared by the tests: the stand-in server's address (stubs/, started by .ci/run) and its request log, and
// waiting for the app's background work (coroutines on real threads, the main looper paused).
package com.belnoren.haqiptv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnoren.haqiptv.data.local.AppDatabase
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

/** Empties the app's database, whose instance (AppDatabase.INSTANCE) outlives each test; each test class's @Before calls it. */
fun clearDatabase() = Thread { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables() }.run { start(); join() }

/** Logs in demo/demo through MainActivity's Xtream form (which syncs); returns the Intent that opens the dashboard. */
fun login(): Intent {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.btnXtream).performClick()
    mapOf(R.id.etXtreamName to "Home", R.id.etXtreamUser to "demo", R.id.etXtreamPass to "demo", R.id.etXtreamUrl to PROVIDER)
        .forEach { (id, text) -> main.findViewById<EditText>(id).setText(text) }
    main.findViewById<View>(R.id.btnXtreamLoginSubmit).performClick()
    assertTrue(waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name })
    return shadowOf(main).nextStartedActivity
}

/** The list's rows, laid out on a large screen. */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 2000, 4000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

fun names(rv: RecyclerView, id: Int = R.id.tvName) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }

fun row(rv: RecyclerView, name: String) = rows(rv).first { texts(it).contains(name) }

fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
