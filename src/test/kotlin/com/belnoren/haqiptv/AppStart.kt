// The app's start under Robolectric, the host here (not a test: start.sh runs it). It does the host's part:
// resolves the LAUNCHER activity from the manifest, starts it with the Intent Android sends, and prints what
// the screen shows (the visible views' ids and texts). Arguments are a scripted walk, each step followed by
// a new print: "tap:<id>", "type:<id>=<text>", "pick:<path>" (the file picker's answer to the last GET_CONTENT);
// an activity the app starts is started in turn, an Intent for another app is printed.
package com.belnoren.haqiptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch Intent comes from the manifest's LAUNCHER entry, and the !! ends the run if
        // there is none.
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Keeps the last GET_CONTENT Intent so that a later pick step can answer it as that
        // request's result.
        var picker: Intent? = null
        // main joins the steps with newlines into a system property. An empty property gives no
        // steps, so only the first screen is printed.
        for (step in System.getProperty("appstart.steps", "").split("\n").filter { it.isNotEmpty() }) {
            // Only the first colon splits, so "type:etUser=a:b" types "a:b".
            val (verb, arg) = step.split(":", limit = 2)
            // The id name is the text before "=", so "type:etUser=demo" looks up the id etUser.
            val id = app.resources.getIdentifier(arg.substringBefore("="), "id", app.packageName)
            // A showing dialog takes precedence over the activity, so taps and typing reach the
            // dialog's views.
            val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
            val view = root.findViewById<View>(id)
            println("> $step")
            // Any verb other than type or pick, tap included, becomes a click.
            when (verb) {
                "type" -> (view as TextView).text = arg.substringAfter("=")
                "pick" -> shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg))))
                else -> view.performClick()
            }
            // Lets posted and delayed work on the main looper run before the outcome is read.
            settle()
            val next = shadowOf(activity).nextStartedActivity
            // An Intent with a component is one of the app's own activities. It replaces the
            // current activity and is printed by launch, so continue skips the second print.
            if (next?.component != null) { activity = launch(next); continue }
            // An Intent with no component, such as a VIEW link, is only printed.
            next?.let { println("-- started: ${it.action} ${it.data ?: ""}") }
            if (next?.action == Intent.ACTION_GET_CONTENT) picker = next
            show(activity)
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settle()
        show(activity)
        return activity
    }

    /**
     * Runs 30 rounds of 100 ms on both the looper clock and the real clock, about 3 s each, so
     * posted delays and background threads both get time to finish.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

    /**
     * The last toast already printed, so each toast is reported only once across prints.
     */
    private var shownToast: Toast? = null

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("-- dialog"); print(it.window!!.decorView, "") }
        ShadowToast.getLatestToast()?.takeIf { it !== shownToast }?.let { shownToast = it; println("-- toast: ${ShadowToast.getTextOfLatestToast()}") }
    }

    private fun print(view: View, indent: String) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown) return
        // Only ids in the app's own package range, whose top byte is 0x7f, are named; framework
        // ids print as "-" or not at all.
        val id = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }
        // A view with neither an id nor text prints nothing, but its children are still visited
        // one indent deeper.
        if (id != null || text != null) println("$indent${id ?: "-"}${text ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("appstart.steps", args.joinToString("\n")) // the test runs in Robolectric's class loader
            // Runs the single test through JUnit; JUnitCore.main exits the JVM with the result
            // code.
            JUnitCore.main(AppStart::class.java.name)
        }
    }
}
