package xyz.dalvaria.pluvius

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric hosts the app. This does the host's part (the phone's wallpaper and
 * overlay packages, the overlays server on this machine), launches SplashScreenActivity and prints
 * the activity it leads to and the texts on its screen. Left out of the test run; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
class PluviusStart {
    @Test
    fun start() {
        TestHost.setUp()
        val server = TestHost.startServer()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val intent = shadowOf(splash).nextStartedActivity
        println("SplashScreenActivity opened ${intent.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The setup screen's licence page loads its text from the server.
        TestHost.waitFor { server.requestCount > 0 && texts(screen.window.decorView).none { it.startsWith("Loading") } }
        println("Texts on its screen:")
        texts(screen.window.decorView).forEach { println("  | " + it.replace("\n", "\n  | ")) }
        server.shutdown()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
