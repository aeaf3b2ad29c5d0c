/*
 * Launches RuntimeUpdateActivity with an uninstall title in each application mode and checks what
 * it removes and where it leads next. uninstall stores the mode with isFirstStart true, starts the
 * activity and waits for a sign of completion that depends on the mode. It then checks the state
 * every mode must leave: the accent feature off, the mode reset to "-1" and isFirstStart false.
 */
package xyz.dalvaria.pluvius.update

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import eu.chainfire.libsuperuser.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.SplashScreenActivity
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider

@RunWith(RobolectricTestRunner::class)
class RuntimeUpdateActivityTest {
    private lateinit var activity: RuntimeUpdateActivity
    private val title get() = activity.findViewById<TextView>(R.id.updateTitle).text.toString()
    private val button get() = activity.findViewById<Button>(R.id.buttonRestart)

    @Before
    fun setUp() {
        TestHost.setUp()
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", true)
    }

    private fun uninstall(mode: String, done: () -> Boolean) {
        App.sp.edit().putBoolean("isFirstStart", true).putString("selectedApplicationMode", mode).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), RuntimeUpdateActivity::class.java).putExtra("title", "Uninstalling Pluvius Runtime")
        activity = Robolectric.buildActivity(RuntimeUpdateActivity::class.java, intent).setup().get()
        TestHost.waitFor(done)
        assertFalse(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
        assertEquals("-1", App.sp.getString("selectedApplicationMode", null))
        assertFalse(App.sp.getBoolean("isFirstStart", true))
    }

    @Test
    fun systemModeRemovesTheOverlaysFromSystemThenReboots() {
        // Only the dalvaria overlay apk is expected to go; Other.apk must stay.
        Shell.Phone.files.addAll(listOf("/system/app/dalvaria.overlay.accent.red.apk", "/system/app/Other.apk"))
        uninstall("APPLICATION_MODE_SYSTEM") { title == "Uninstall Completed!" }
        assertEquals(setOf("/system/app/Other.apk"), Shell.Phone.files)
        // The restart button is enabled once the work is done, and clicking it reboots the phone.
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(Shell.Phone.rebooted)
    }

    @Test
    fun pmModeUninstallsTheOverlayPackagesAndReturnsToTheSplash() {
        Shell.Phone.addOverlay("other.theme", "android", true)
        uninstall("APPLICATION_MODE_PM") { shadowOf(activity).peekNextStartedActivity() != null }
        // Every overlay but other.theme is gone afterwards; the activity returns to the splash
        // screen and sends the wipe broadcast.
        assertEquals(setOf("other.theme"), Shell.Phone.overlays.keys)
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("dalvaria.pluvius.wipe", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().action)
    }

    @Test
    fun magiskModeSendsTheUserToMagisk() {
        uninstall("APPLICATION_MODE_MAGISK") { button.isEnabled }
        // Magisk mode removes nothing itself: the title tells the user what to do, and the button
        // opens the modules section of the Magisk app.
        assertEquals("Runtime is provided by Magisk. Disable Pluvius Module there and reboot.", title)
        button.performClick()
        val magisk = shadowOf(activity).nextStartedActivity
        assertEquals("com.topjohnwu.magisk", magisk.component!!.packageName)
        assertEquals("modules", magisk.getStringExtra("section"))
    }
}
