/*
 * Drives the settings list against the fake host with the accent and systemui features on. Tests
 * click rows by adapter position, answer the confirmation dialog, and check overlay states,
 * feature flags, the wipe broadcast and the intents that links, rating, sharing and uninstall
 * start.
 */
package xyz.dalvaria.pluvius.configurator

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import eu.chainfire.libsuperuser.Shell
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.update.RuntimeUpdateActivity

/**
 * The tall h2000dp screen lets all 11 rows lay out so each is found by position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ConfiguratorSettingsActivityTest {
    private lateinit var activity: ConfiguratorSettingsActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.setUp()
        // Every fake overlay starts enabled so the tests can tell which get disabled.
        Shell.Phone.overlays.values.forEach { it.enabled = true }
        // An enabled non-Pluvius overlay separates disabling only Pluvius overlays from disabling
        // all.
        Shell.Phone.addOverlay("substratum.theme.android", "android", true)
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", true)
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", true)
        activity = Robolectric.buildActivity(ConfiguratorSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun row(position: Int): View =
            activity.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(position: Int) = row(position).findViewById<View>(R.id.container).performClick()

    /**
     * Clicks the row, presses the chosen button (positive by default) of the dialog it opened, and
     * idles the looper.
     */
    private fun confirm(position: Int, button: Int = AlertDialog.BUTTON_POSITIVE) {
        click(position)
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True once any broadcast carries the wipe action; the disable tests wait on this.
     */
    private fun wiped() = shadowOf(app).broadcastIntents.any { it.action == "dalvaria.pluvius.wipe" }

    @Test
    fun listsTheCategoriesAndItemsWithIconsAndGoesBack() {
        // Eleven rows of category headers and items; row 0 is the Runtime header.
        assertEquals(11, activity.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        assertEquals("Runtime", row(0).findViewById<TextView>(R.id.category).text)
        assertEquals("Disable all Pluvius overlays", row(1).findViewById<TextView>(R.id.title).text)
        assertNotNull(row(1).findViewById<ImageView>(R.id.icon).drawable)
        assertEquals("Share with a friend", row(10).findViewById<TextView>(R.id.title).text)
        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disableAllPluviusOverlaysTurnsTheFeaturesOffAndWipes() {
        // Row 1 disables only the TestHost overlays, leaves the substratum one on and turns
        // features off.
        confirm(1)
        TestHost.waitFor { wiped() }
        assertTrue(TestHost.overlays.none { Shell.Phone.overlays.getValue(it.first).enabled })
        assertTrue(Shell.Phone.overlays.getValue("substratum.theme.android").enabled)
        assertFalse(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.systemui"))
    }

    @Test
    fun disableAllOverlaysDisablesEveryListedOverlay() {
        // Row 2 disables every overlay the shell fake knows, the substratum one included.
        confirm(2)
        TestHost.waitFor { wiped() }
        assertTrue(Shell.Phone.overlays.values.none { it.enabled })
        assertFalse(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
    }

    @Test
    fun cancelDoesNothing() {
        // The negative button leaves overlays, features and started activities as they were.
        confirm(2, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Shell.Phone.overlays.values.all { it.enabled })
        assertTrue(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun uninstallOpensTheRuntimeUninstaller() {
        // Row 3 opens RuntimeUpdateActivity titled for uninstalling.
        confirm(3)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RuntimeUpdateActivity::class.java.name, started.component!!.className)
        assertEquals("Uninstalling Pluvius Runtime", started.getStringExtra("title"))
    }

    @Test
    fun linksRateAndShareOpenTheirPages() {
        // Rows 5, 6, 7 and 9 open URIs for the group chat, changelog, FAQ and this package's store
        // page; row 10 opens a share chooser; row 8 is not clicked.
        val opened = listOf(5, 6, 7, 9, 10).map { click(it); shadowOf(app).nextStartedActivity }
        assertEquals(listOf("https://chat.example/app-group", "https://docs.example/resources/changelog",
                "https://docs.example/resources/faq", "market://details?id=${App.app.packageName}"),
                opened.take(4).map { it.data.toString() })
        assertEquals(Intent.ACTION_CHOOSER, opened[4].action)
        // The chooser carries the share intent in EXTRA_INTENT, and its text mentions Pluvius.
        val share = opened[4].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Pluvius"))
    }
}
