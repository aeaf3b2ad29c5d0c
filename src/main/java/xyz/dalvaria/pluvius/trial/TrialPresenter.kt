/*
 * Bridges billing callbacks to the UI: purchase updates become the isPro LiveData, and the
 * BillingHandler created by initBilling is released when the ViewModel is cleared.
 */
package xyz.dalvaria.pluvius.trial

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.android.billingclient.api.Purchase

import timber.log.Timber

import xyz.dalvaria.pluvius.billing.BillingHandler
import xyz.dalvaria.pluvius.billing.BillingUpdateListener

class TrialPresenter : ViewModel(), BillingUpdateListener {

    /**
     * initBilling must run before showUpgradeDialog or onCleared, otherwise reading this lateinit
     * property throws.
     */
    private lateinit var billingHandler: BillingHandler
    val isPro = MutableLiveData<Boolean>()

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        Timber.d("onPurchaseUpdated. isEmpty? = ${purchases.isEmpty()}")
        // postValue lets this callback arrive off the main thread, and any non-empty purchase list
        // counts as pro.
        isPro.postValue(!purchases.isEmpty())
        purchases.forEach { p -> Timber.d("onPurchaseUpdated. purchase = ${p.originalJson}") }
    }

    fun initBilling(context: Activity) {
        billingHandler = BillingHandler(context, this)
    }

    fun showUpgradeDialog() {
        billingHandler.showBuyUpgradeDialog()
    }

    override fun onCleared() {
        super.onCleared()
        billingHandler.destroy()
    }

}
