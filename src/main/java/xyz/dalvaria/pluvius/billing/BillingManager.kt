/*
 * Wraps a Play Billing client: construction builds it and connects, and setup completion queries
 * owned in-app purchases for the listener. initiatePurchaseFlow either re-runs that query for the
 * restore item or looks up the item's details and launches the purchase screen; destroy ends the
 * connection.
 */
package xyz.dalvaria.pluvius.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.SkuDetailsParams
import timber.log.Timber
import xyz.dalvaria.pluvius.billing.provider.BillingOptionsProvider

/**
 * Talks to Play Billing. Connects on creation; the in-app purchases it finds once setup has
 * finished, and those the client reports later, go to [listener]. An empty list means unpaid.
 */
class BillingManager(val activity: Activity, private val listener: BillingUpdateListener) {

    /**
     * A null purchase list is dropped and the response code only logged, so updates carrying no
     * list never reach the listener.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
            .setListener { result, purchases ->
                Timber.d("onPurchasesUpdated. code = ${result.responseCode}")
                if (purchases != null) listener.onPurchasesUpdated(purchases)
            }
            .enablePendingPurchases()
            .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            // Purchases are queried whatever the response code, so even an unsuccessful setup
            // leads to a query.
            override fun onBillingSetupFinished(result: BillingResult) {
                Timber.d("onBillingSetupFinished. code = ${result.responseCode} ${result.debugMessage}")
                queryPurchases()
            }

            override fun onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected")
            }
        })
    }

    private fun queryPurchases() =
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                listener.onPurchasesUpdated(purchases)
            }

    /**
     * The restore item starts no purchase: it asks for the purchases made before.
     */
    fun initiatePurchaseFlow(sku: String, skuType: String) {
        if (sku == BillingOptionsProvider.SKU_INAPP_RESTORE) {
            queryPurchases()
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(skuType).build()
        // Only the first details entry is used; a null or empty result, as for an unknown item,
        // launches nothing.
        billingClient.querySkuDetailsAsync(params) { result, details ->
            Timber.d("querySkuDetails. code = ${result.responseCode} ${result.debugMessage}")
            details?.firstOrNull()?.let {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build())
            }
        }
    }

    /**
     * Consumes the purchase with this token so the item can be bought again; the outcome is only
     * logged.
     */
    fun consumeAsync(purchaseToken: String) =
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { result, token ->
                Timber.d("consumed $token. code = ${result.responseCode}")
            }

    fun destroy() = billingClient.endConnection()
}
