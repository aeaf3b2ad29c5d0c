/*
 * Backs the configurator screen as a ViewModel that publishes three LiveData streams: days left in
 * the trial, whether the pro upgrade is owned, and whether the required overlay runtime is
 * missing. Construction at once starts a persistent Firebase listener on the signed-in user's
 * account node and a background scan of installed apps. The Activity must call initBilling before
 * showUpgradeDialog or onCleared, since both use the lateinit handler. Purchase results and the
 * account creation time are also cached in shared preferences.
 */
package xyz.dalvaria.pluvius.configurator

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.pm.PackageManager
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.reactivex.Single
import java.util.Date
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.billing.BillingHandler
import xyz.dalvaria.pluvius.billing.BillingUpdateListener
import xyz.dalvaria.pluvius.trial.AccountInfo
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnBackground

class ConfiguratorPresenter : ViewModel(), BillingUpdateListener {

    /**
     * Unset until initBilling runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingHandler: BillingHandler

    /**
     * Days remaining in the 14-day trial; this can be zero or negative once the trial has run out.
     */
    val trialData = MutableLiveData<Int>()
    val isPro = MutableLiveData<Boolean>()
    val runtimeErrorData = MutableLiveData<Boolean>()

    val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    val db: FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * Both checks start here, so values may be posted before any observer attaches; LiveData keeps
     * the last value for late observers.
     */
    init {
        validateAccount()
        validateRuntime()
    }

    fun initBilling(context: Activity) {
        billingHandler = BillingHandler(context, this)
    }

    private fun validateAccount() {
        if (user != null) {
            Timber.d("UserId = ${user.uid} email = ${user.email}")
            val userReference = db.reference.child("accounts").child(user.uid)
            // The listener stays registered, so each change to the account node posts a fresh
            // trial count.
            userReference.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    Timber.e(error.toException())
                    processAccountData(false, null, error.message)
                    Timber.d("addValue Listener onCancelled, err = ${error.message}")
                }

                override fun onDataChange(data: DataSnapshot) {
                    // This is null when the node is absent, and then processAccountData posts
                    // nothing.
                    val userInfo = data.getValue(AccountInfo::class.java)
                    processAccountData(true, userInfo, null)

                    Timber.d("addValue Listener onDataChange, info = $userInfo")
                }
            })
        } else {
            processAccountData(false, null, "User is not logged in!")
        }
    }

    // Reports a runtime error when no installed app declares the overlay feature in its meta-data
    private fun validateRuntime() {
        Single.fromCallable {
            App.app.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                    .filter { (it.metaData?.containsKey("dalvaria.overlay.feature") == true) }.isEmpty()
        }.subscribeOnBackgroundObserveOnBackground { result, _ ->
            result?.let {
                // True means no installed app declared the key; a null result from a failed scan
                // posts nothing.
                if (it) {
                    runtimeErrorData.postValue(true)
                }
            }
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Any purchase in the list counts as pro; postValue lets this run off the main thread.
        val isProPurchased = purchases.isNotEmpty()
        Timber.d("onPurchaseUpdated. isProPurchased = $isProPurchased")
        isPro.postValue(isProPurchased)
        App.sp.edit().putBoolean("KEY_IS_PRO_CACHED", isProPurchased).apply()

        purchases.forEach {
            Timber.d("onPurchaseUpdated. purchase = ${it.originalJson}")
        }
    }

    private fun processAccountData(isSuccess: Boolean, data: AccountInfo?, err: String?) {
        if (isSuccess && data != null) {
            // Integer division truncates: an account created 3.5 days ago gives days = 3 and
            // leftDays = 11, and one created 20 days ago gives -6.
            val days = (Date().time - data.creationDate) / 1000 / 60 / 60 / 24
            val leftDays = 14 - days.toInt()
            trialData.postValue(leftDays)

            App.sp.edit()
                    .putLong("KEY_ACCOUNT_CREATED_TIMESTAMP", data.creationDate)
                    .apply()
        }
    }

    fun showUpgradeDialog() {
        billingHandler.showBuyUpgradeDialog()
    }

    override fun onCleared() {
        super.onCleared()
        billingHandler.destroy()
    }
}
