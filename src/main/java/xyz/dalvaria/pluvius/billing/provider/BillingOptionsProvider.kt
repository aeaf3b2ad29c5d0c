/*
 * Defines the product SKUs and builds the list of options shown in the upgrade dialog.
 */
package xyz.dalvaria.pluvius.billing.provider

import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.billing.model.BillingItem

object BillingOptionsProvider {

    const val SKU_2USD = "xyz.dalvaria.pluvius.2dollars"
    const val SKU_3USD = "xyz.dalvaria.pluvius.3dollars"
    const val SKU_5USD = "xyz.dalvaria.pluvius.5dollars"
    const val SKU_10USD = "xyz.dalvaria.pluvius.10dollars"

    /**
     * Google Play's reserved test product ID, which always completes as purchased.
     */
    const val SKU_TEST = "android.test.purchased"
    const val SKU_INAPP_RESTORE = "android.inapp.restore"

    /**
     * Returns only the four paid SKUs; the test and restore SKUs are left out.
     */
    fun provideSkus(): List<String> = listOf(
            SKU_2USD,
            SKU_3USD,
            SKU_5USD,
            SKU_10USD
    )

    /**
     * List order is the order shown in the dialog; the last entry uses SKU_INAPP_RESTORE, which
     * BillingHandler still sends as a purchase.
     */
    fun provideBillingOptions(): List<BillingItem> = listOf(BillingItem("Coffee - 2$", R.drawable.coffee, SKU_2USD),
            BillingItem("Burger - 3$", R.drawable.hamburger, SKU_3USD),
            BillingItem("Meal - 5$", R.drawable.food, SKU_5USD),
            BillingItem("I'm insane, I'll give you 10$", R.drawable.crown, SKU_10USD),
            BillingItem("I want to restore previous purchases", R.drawable.history, SKU_INAPP_RESTORE))

}
