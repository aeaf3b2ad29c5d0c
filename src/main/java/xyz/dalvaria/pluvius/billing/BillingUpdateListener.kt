/*
 * Callback handed to BillingManager to receive updated purchase lists.
 */
package xyz.dalvaria.pluvius.billing

import com.android.billingclient.api.Purchase

interface BillingUpdateListener {
    fun onPurchasesUpdated(purchases: List<Purchase>)
}
