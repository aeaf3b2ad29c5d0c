/*
 * Opens TrialExpiredActivity under Robolectric after storing a vibrant colour. It then checks the
 * colouring, the upgrade and uninstall buttons, and that a purchase reported to the activity's
 * presenter sends the user to the configurator.
 */
package xyz.dalvaria.pluvius.trial

import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity
import xyz.dalvaria.pluvius.update.RuntimeUpdateActivity

@RunWith(RobolectricTestRunner::class)
class TrialExpiredActivityTest {
    private lateinit var activity: TrialExpiredActivity

    @Before
    fun setUp() {
        TestHost.setUp()
        App.sp.edit().putInt("colorVibrant", Color.parseColor("#8E24AA")).commit()
        activity = Robolectric.buildActivity(TrialExpiredActivity::class.java).setup().get()
        TestHost.waitFor { true }
    }

    @Test
    fun isColouredWithTheWallpaperAndOffersTheUpgrade() {
        // The root background takes the colour stored under colorVibrant in setUp.
        assertEquals(Color.parseColor("#8E24AA"), (activity.findViewById<FrameLayout>(R.id.rootContainer).background as ColorDrawable).color)
        activity.findViewById<View>(R.id.buyPro).performClick()
        // Buying shows a list dialog with five entries.
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)
    }

    @Test
    fun uninstallAsksThenOpensTheUninstaller() {
        activity.findViewById<View>(R.id.uninstallRuntime).performClick()
        // The uninstall button asks first; only the positive answer starts RuntimeUpdateActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { true }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RuntimeUpdateActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun aPurchaseOpensTheConfigurator() {
        // ViewModelProviders returns the presenter the activity already holds, so the purchase
        // update reaches the same object; a purchase whose JSON carries a token is enough to open
        // the configurator and finish.
        ViewModelProviders.of(activity).get(TrialPresenter::class.java).onPurchasesUpdated(listOf(Purchase("""{"purchaseToken":"t"}""", "")))
        TestHost.waitFor { activity.isFinishing }
        assertEquals(ConfiguratorMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
