/*
 * Sends broadcasts to the app under Robolectric and checks what the receiver does to overlays,
 * stored colours, notifications and trial state. Each test starts from TestHost.setUp with the
 * accent feature on. send clears colorVibrant first, so its reappearance, together with a
 * condition the test supplies, shows that the receiver's work has finished.
 */
package xyz.dalvaria.pluvius.runtime

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import eu.chainfire.libsuperuser.Shell
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.trial.TrialExpiredActivity

@RunWith(RobolectricTestRunner::class)
class PluviusBroadcastReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        TestHost.setUp()
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", true)
    }

    private fun send(action: String, until: () -> Boolean) {
        App.sp.edit().remove("colorVibrant").commit()
        app.sendBroadcast(Intent(action))
        TestHost.waitFor { App.sp.contains("colorVibrant") && until() }
    }

    private fun enabled(pkg: String) = Shell.Phone.overlays.getValue(pkg).enabled

    @Test
    fun wallpaperChangeSwitchesToTheClosestOverlayAndDisablesTheOldOne() {
        TestHost.setWallpaper(Color.parseColor("#E53935"), Color.parseColor("#C62828"))
        // SystemUI is off but was never torn down: all its overlays are disabled once.
        send(Intent.ACTION_WALLPAPER_CHANGED) {
            enabled("dalvaria.overlay.accent.red") && !AppFeatureProvider.getFeatureRuntimeEnabled("dalvaria.overlay.systemui")
        }
        // The vibrant colour taken from the red wallpaper is stored and is not plain black.
        assertTrue(App.sp.getInt("colorVibrant", 0) != Color.BLACK)
        assertTrue(Shell.Phone.commands.contains("cmd overlay disable 'dalvaria.overlay.systemui.black'"))

        TestHost.setWallpaper(Color.parseColor("#1E88E5"), Color.parseColor("#1565C0"))
        send(Intent.ACTION_WALLPAPER_CHANGED) { enabled("dalvaria.overlay.accent.blue") }
        // Moving to the blue accent turns the red one off, so only one accent stays enabled.
        assertFalse(enabled("dalvaria.overlay.accent.red"))

        // A third broadcast with the wallpaper unchanged must send no shell command; the waits and
        // the sleep give any work it starts time to run before the count is compared.
        val commands = Shell.Phone.commands.size
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        TestHost.waitFor { true }
        Thread.sleep(200)
        TestHost.waitFor { true }
        assertEquals(commands, Shell.Phone.commands.size)
    }

    @Test
    fun featureKeyUpdatesOnlyThatFeature() {
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", true)
        App.sp.edit().putInt("dalvaria.overlay.systemui", 1).commit()
        send("dalvaria.overlay.systemui") { enabled("dalvaria.overlay.systemui.black") }
        // Only the feature named by the action is applied: accent overlays stay off even though
        // the accent feature is enabled.
        assertTrue(Shell.Phone.overlays.filterKeys { it.contains("accent") }.values.none { it.enabled })
    }

    @Test
    fun expiredTrialWithoutPurchaseNotifiesAndTurnsEverythingOff() {
        // Fourteen days less one minute ago, 14 × 86,400,000 − 60,000 ms, is still inside the
        // trial, so no notification is posted.
        App.sp.edit().putLong("KEY_ACCOUNT_CREATED_TIMESTAMP", Date().time - 14 * day + 60_000).commit()
        send("dalvaria.pluvius.init") { true }
        assertTrue(notifications.isEmpty())

        // Exactly fourteen days ago ends the trial: the notification opens TrialExpiredActivity,
        // the accent feature is turned off and the last broadcast sent is the wipe action.
        App.sp.edit().putLong("KEY_ACCOUNT_CREATED_TIMESTAMP", Date().time - 14 * day).commit()
        send("dalvaria.pluvius.init") { notifications.isNotEmpty() }
        val opens = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(TrialExpiredActivity::class.java.name, opens.component!!.className)
        assertFalse(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
        assertEquals("dalvaria.pluvius.wipe", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun expiredTrialWithACachedPurchaseKeepsTheFeatures() {
        // Thirty days is well past the trial, but the cached purchase flag keeps the features on
        // and no notification is posted.
        App.sp.edit().putLong("KEY_ACCOUNT_CREATED_TIMESTAMP", Date().time - 30 * day).putBoolean("KEY_IS_PRO_CACHED", true).commit()
        send("dalvaria.pluvius.init") { true }
        assertTrue(notifications.isEmpty())
        assertTrue(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
    }
}
