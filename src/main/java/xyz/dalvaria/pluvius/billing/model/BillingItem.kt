/*
 * Holds one billing option: display label, drawable icon and purchase SKU.
 */
package xyz.dalvaria.pluvius.billing.model

import android.support.annotation.DrawableRes

data class BillingItem(val value: String, @DrawableRes val icon: Int, val sku: String)
