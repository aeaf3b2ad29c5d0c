/*
 * Wraps a BillingManager for one activity. showBuyUpgradeDialog lists the billing options in a
 * choice dialog, and picking a row starts an in-app purchase flow for that item's SKU. Purchase
 * results go to the listener given to the constructor, which is handed straight to the manager.
 * destroy forwards to the manager's destroy, so the owner should call it when it is finished with
 * the handler.
 */
package xyz.dalvaria.pluvius.billing

import android.app.Activity
import android.graphics.Color
import com.android.billingclient.api.BillingClient
import com.yarolegovich.lovelydialog.LovelyChoiceDialog
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.billing.adapter.BillingItemAdapter
import xyz.dalvaria.pluvius.billing.model.BillingItem
import xyz.dalvaria.pluvius.billing.provider.BillingOptionsProvider
import xyz.dalvaria.pluvius.util.fetchAccentColor

class BillingHandler(val activity: Activity, onPurchaseUpdated: BillingUpdateListener) {

    /**
     * Created together with the handler, so it exists for the handler's whole lifetime.
     */
    private val billingManager = BillingManager(activity, onPurchaseUpdated)

    fun showBuyUpgradeDialog() {
        LovelyChoiceDialog(activity)
                .setTopColor(activity.fetchAccentColor())
                .setTopTitle("Trial is provided for only 14 days\nKeep app forever by buying any in-app item")
                .setIcon(R.drawable.crown_big)
                .setTopTitleColor(Color.WHITE)
                .setItems(
                        BillingItemAdapter(
                                activity,
                                BillingOptionsProvider.provideBillingOptions()
                        ),
                        object : LovelyChoiceDialog.OnItemSelectedListener<BillingItem> {
                            override fun onItemSelected(position: Int, item: BillingItem) {
                                // Every row, including the restore entry, is sent as an INAPP
                                // purchase of its sku.
                                billingManager.initiatePurchaseFlow(item.sku, BillingClient.SkuType.INAPP)
                            }
                        })
                .show()
    }

    fun consumeTestPurchase() {
        // Consumes a fixed token built from the package name and the Play test SKU.
        billingManager.consumeAsync("inapp:xyz.dalvaria.pluvius:android.test.purchased")
    }

    fun destroy() {
        billingManager.destroy()
    }
}
