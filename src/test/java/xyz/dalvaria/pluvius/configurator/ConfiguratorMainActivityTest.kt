/*
 * Drives the configurator's main screen against the fake host: the feature cards, the upgrade
 * button, the return to setup when no overlay package exists, the settings button, and the colour
 * bottom sheet with its switch, Apply, Cancel and custom colour picker. Each test starts from
 * TestHost.setUp with isFirstStart true and two stored palette colours; launch then waits until
 * the presenter's isPro has a value and settles the looper. Purchases are simulated by handing the
 * presenter a purchase list directly.
 */
package xyz.dalvaria.pluvius.configurator

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.flipboard.bottomsheet.BottomSheetLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider
import xyz.dalvaria.pluvius.configurator.provider.OverlayProvider
import xyz.dalvaria.pluvius.setup.SetupActivity

/**
 * The tall h1000dp screen lets the list lay out all three cards so their view holders can be found
 * by position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ConfiguratorMainActivityTest {
    private lateinit var activity: ConfiguratorMainActivity

    @Before
    fun setUp() {
        TestHost.setUp()
        // The stored vibrant colour is what the first test expects to yield the green theme.
        App.sp.edit().putBoolean("isFirstStart", true).putInt("colorVibrant", Color.parseColor("#43A047"))
                .putInt("colorLightVibrant", Color.parseColor("#90CAF9")).commit()
    }

    private fun launch() {
        activity = Robolectric.buildActivity(ConfiguratorMainActivity::class.java).setup().get()
        // Play Billing answers (unpaid) before the screen is used.
        TestHost.waitFor { activity.presenter.isPro.value != null }
        settle()
    }

    /**
     * Runs main-looper tasks due within the next 200 ms of fake time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Throws when the card at this position has no laid-out view holder.
     */
    private fun card(position: Int): View =
            activity.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView

    private fun <T : View> View.view(id: Int) = findViewById<T>(id)

    private val sheetLayout get() = activity.findViewById<BottomSheetLayout>(R.id.bottomSheet)

    /** The sheet shows over the content as the layout's last child. */
    private val sheet get() = sheetLayout.getChildAt(sheetLayout.childCount - 1)

    private fun option(position: Int): View =
            sheet.view<RecyclerView>(R.id.colorPickerRecycler).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * A purchase with only a token and an empty signature; any non-empty list reaches the
     * presenter as paid in these tests.
     */
    private fun buy() = activity.presenter.onPurchasesUpdated(listOf(Purchase("""{"purchaseToken":"t"}""", "")))

    @Test
    fun showsTheThreeFeatureCardsInTheNearestTheme() {
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", true)
        launch()
        // The title colour shows the theme picked from the stored vibrant colour.
        assertEquals(activity.getColor(R.color.green), activity.findViewById<TextView>(R.id.titleView).currentTextColor)
        val names = (0..2).map { card(it).view<TextView>(R.id.cardTitle).text }
        assertEquals(listOf("Adaptive System Accent", "Adaptive SystemUI Theme", "Adaptive Notifications Theme"), names)
        assertEquals("Vibrant", card(0).view<TextView>(R.id.cardSummary).text)
        assertTrue(card(0).view<Switch>(R.id.switchIndicator).isChecked)
        assertFalse(card(1).view<Switch>(R.id.switchIndicator).isChecked)
        // Only the first card hides its paid badge; the second and third are marked paid while
        // unpaid.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), (0..2).map { card(it).view<View>(R.id.badgePaidItem).visibility })
        assertEquals(View.VISIBLE, card(2).view<View>(R.id.cardOverlayContainer).visibility)
        // The third card is covered by an in-development overlay; the second is not.
        assertEquals("In development...", card(2).view<TextView>(R.id.cardOverlayContainerText).text)
        assertEquals(View.GONE, card(1).view<View>(R.id.cardOverlayContainer).visibility)
    }

    @Test
    fun upgradeButtonShowsWhileUnpaidAndOpensTheUpgradeDialog() {
        launch()
        val upgrade = activity.findViewById<Button>(R.id.upgradeButton)
        assertEquals(View.VISIBLE, upgrade.visibility)
        // An unpaid start shows 14 days left on the button.
        assertEquals("14 days left", upgrade.text)
        upgrade.performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        buy()
        // Once a purchase arrives and the looper settles, the button hides.
        settle()
        assertEquals(View.GONE, upgrade.visibility)
    }

    @Test
    fun withNoOverlayPackageItGoesBackToSetup() {
        // OverlayProvider keeps the packages it first saw for the life of the process (here the JVM).
        OverlayProvider.provideAllPluviusOverlays()
        TestHost.overlays.forEach { shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage(it.first) }
        activity = Robolectric.buildActivity(ConfiguratorMainActivity::class.java).setup().get()
        // Finishing happens asynchronously, so the looper is pumped until it does.
        TestHost.waitFor { activity.isFinishing }
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // isFirstStart is read with default true, so false proves it was stored false; a wipe
        // broadcast is also expected.
        assertFalse(App.sp.getBoolean("isFirstStart", true))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "dalvaria.pluvius.wipe" })
    }

    @Test
    fun settingsButtonOpensSettingsAndItsLongPressCountsDown() {
        launch()
        val settings = activity.findViewById<ImageButton>(R.id.settingsButton)
        settings.performClick()
        assertEquals(ConfiguratorSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The first long press counts down from 4; four more reach the closing toast, five presses
        // in all.
        settings.performLongClick()
        assertEquals("You onto something... 4!", ShadowToast.getTextOfLatestToast())
        repeat(4) { settings.performLongClick() }
        assertEquals("Easter egg doesn't really exist!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bottomSheetPicksAColourTogglesAndAppliesTheFeature() {
        launch()
        // Tapping the accent card opens its sheet with a wallpaper preview and exactly one preview
        // view.
        card(0).view<LinearLayout>(R.id.cardContainer).performClick()
        settle()
        assertEquals("Adaptive System Accent", sheet.view<TextView>(R.id.bottomSheetTitle).text)
        assertNotNull(sheet.view<ImageView>(R.id.wallpaperPreview).drawable)
        assertEquals(1, sheet.view<android.widget.FrameLayout>(R.id.previewContainer).childCount)
        assertEquals("Light Vibrant", option(1).view<TextView>(R.id.cardTitle).text)

        // Picking option 1 stores index 1 under the feature key at once, moves the selected badge
        // and updates the card summary, all before Apply.
        option(1).view<View>(R.id.cardContentContainer).performClick()
        settle()
        assertEquals(1, App.sp.getInt("dalvaria.overlay.accent", 0))
        assertEquals(View.VISIBLE, option(1).view<View>(R.id.selectedItemBadge).visibility)
        assertEquals(View.GONE, option(0).view<View>(R.id.selectedItemBadge).visibility)
        assertEquals("Light Vibrant", card(0).view<TextView>(R.id.cardSummary).text)

        // The accent feature is free, so tapping the title row turns the switch on without an
        // upgrade dialog.
        sheet.view<View>(R.id.bottomSheetTitleContainer).performClick()
        assertTrue(sheet.view<Switch>(R.id.bottomSheetSwitch).isChecked)
        // Apply enables the feature, keeps the selection, broadcasts the feature key as an action
        // and closes the sheet, leaving one child.
        sheet.view<Button>(R.id.bottomSheetApplyButton).performClick()
        assertTrue(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
        assertEquals("Light Vibrant", ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.accent").name)
        assertEquals("dalvaria.overlay.accent", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().action)
        assertEquals(1, sheetLayout.childCount)
    }

    @Test
    fun bottomSheetCancelRestoresTheSwitchAndColour() {
        launch()
        card(1).view<LinearLayout>(R.id.cardContainer).performClick()
        settle()
        val preview = sheet.view<LinearLayout>(R.id.qsContainer)
        // Only the RGB bits are compared: the default systemui option previews 212121, and option
        // 1, Black, previews 000000.
        assertEquals(0x212121, (preview.background as ColorDrawable).color and 0xFFFFFF)
        option(1).view<View>(R.id.cardContentContainer).performClick()
        settle()
        assertEquals(0, (preview.background as ColorDrawable).color and 0xFFFFFF)
        assertEquals("Black", card(1).view<TextView>(R.id.cardSummary).text)
        // Cancel puts back the summary Dark and stored index 0 from before the sheet opened.
        sheet.view<Button>(R.id.bottomSheetCancelButton).performClick()
        settle()
        assertEquals("Dark", card(1).view<TextView>(R.id.cardSummary).text)
        assertEquals(0, App.sp.getInt("dalvaria.overlay.systemui", -1))
    }

    @Test
    fun paidFeatureAsksForTheUpgradeWhileUnpaid() {
        launch()
        card(1).view<LinearLayout>(R.id.cardContainer).performClick()
        settle()
        // systemui is paid: while unpaid, turning it on opens the upgrade dialog and leaves the
        // switch off.
        sheet.view<View>(R.id.bottomSheetTitleContainer).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(sheet.view<Switch>(R.id.bottomSheetSwitch).isChecked)
        // Clearing the dialog record makes the next check prove that Apply itself opened a dialog,
        // without broadcasting.
        ShadowAlertDialog.reset()
        sheet.view<Button>(R.id.bottomSheetApplyButton).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "dalvaria.overlay.systemui" })

        buy()
        settle()
        // A purchase caches the paid state under KEY_IS_PRO_CACHED, after which the switch turns
        // on and the badge hides.
        assertTrue(App.sp.getBoolean("KEY_IS_PRO_CACHED", false))
        sheet.view<View>(R.id.bottomSheetTitleContainer).performClick()
        settle()
        assertTrue(sheet.view<Switch>(R.id.bottomSheetSwitch).isChecked)
        assertEquals(View.GONE, card(1).view<View>(R.id.badgePaidItem).visibility)
        // An empty list afterwards turns App.isPro back to false.
        activity.presenter.onPurchasesUpdated(emptyList())
        settle()
        assertFalse(App.isPro)
    }

    @Test
    fun customColourComesFromTheManualPicker() {
        launch()
        card(0).view<LinearLayout>(R.id.cardContainer).performClick()
        settle()
        // Option 3 is the custom colour entry, which starts ManualColorPickerActivity for a
        // result.
        option(3).view<View>(R.id.cardContentContainer).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ManualColorPickerActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(ManualColorPickerActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val list = picker.findViewById<RecyclerView>(R.id.recycler)
        // The picker lists two entries; position 1 is titled with the lowercase ARGB hex of
        // 2196F3.
        assertEquals(2, list.adapter!!.itemCount)
        val blue = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("ff2196f3", blue.view<TextView>(R.id.cardTitle).text)
        // Picking it stores the colour under the feature key plus .manual and finishes the picker.
        blue.view<View>(R.id.cardContentContainer).performClick()
        assertEquals(Color.parseColor("#2196F3"), App.sp.getInt("dalvaria.overlay.accent.manual", 0))
        assertTrue(picker.isFinishing)

        val result = shadowOf(picker).resultIntent
        // The picker's result is handed back to the main activity by hand.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent(result))
        settle()
        // After the result the stored index is 3, option 3's card takes the picked colour and the
        // summary reads Custom Color.
        assertEquals(3, App.sp.getInt("dalvaria.overlay.accent", 0))
        assertEquals(Color.parseColor("#2196F3"), (option(3).view<CardView>(R.id.cardRootContainer)).cardBackgroundColor.defaultColor)
        assertEquals("Custom Color", card(0).view<TextView>(R.id.cardSummary).text)
    }
}
