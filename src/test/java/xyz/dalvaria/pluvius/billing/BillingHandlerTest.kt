/*
 * Exercises BillingHandler on a bare activity with a listener that records each purchase list it
 * receives. setUp waits for the first report, which the query after billing setup produces; the
 * tests then check that it is one empty list, what rows the upgrade dialog shows, and which rows
 * add a report.
 */
package xyz.dalvaria.pluvius.billing

import android.app.Activity
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost

@RunWith(RobolectricTestRunner::class)
class BillingHandlerTest {
    private val reports = mutableListOf<List<Purchase>>()
    private lateinit var handler: BillingHandler

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        handler = BillingHandler(activity, object : BillingUpdateListener {
            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                reports.add(purchases)
            }
        })
        TestHost.waitFor { reports.isNotEmpty() }
    }

    /**
     * Opens the dialog, clicks the row, idles the looper once through waitFor with an already true
     * condition, and checks the dialog closed.
     */
    private fun pick(position: Int) {
        handler.showBuyUpgradeDialog()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(position)
        TestHost.waitFor { true }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun playBillingHereAnswersUnpaid() {
        assertEquals(listOf(emptyList<Purchase>()), reports)
        handler.consumeTestPurchase()
        handler.destroy()
    }

    @Test
    fun upgradeDialogListsTheItemsWithTheirIcons() {
        handler.showBuyUpgradeDialog()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Coffee - 2$", "Burger - 3$", "Meal - 5$", "I'm insane, I'll give you 10$", "I want to restore previous purchases"),
                rows.map { it.findViewById<TextView>(R.id.text).text })
        assertTrue(rows.all { it.findViewById<ImageView>(R.id.icon).drawable != null })
    }

    @Test
    fun restoreQueriesThePurchasesAgainAndAnItemStartsItsPurchase() {
        // Row 4, the restore entry, re-queries purchases instead of buying, so exactly one more
        // report arrives.
        pick(4)
        TestHost.waitFor { reports.size == 2 }
        // Row 0 starts a purchase, which is expected to add no report.
        pick(0)
        assertEquals(2, reports.size)
    }
}
