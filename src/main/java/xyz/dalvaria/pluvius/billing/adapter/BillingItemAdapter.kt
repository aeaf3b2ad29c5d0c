/*
 * Renders each BillingItem as a row with an icon and a label, using the listitem_donation layout
 * for the upgrade choice dialog.
 */
package xyz.dalvaria.pluvius.billing.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.billing.model.BillingItem

class BillingItemAdapter(context: Context, val items: List<BillingItem>):
        ArrayAdapter<BillingItem>(context, R.layout.listitem_donation, items) {

    /**
     * Inflates a new row on every call and ignores the recycled view, so rows are never reused.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val donationView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_donation, parent, false)
        // Reads from the constructor list rather than the adapter's own storage, so both must hold
        // the same items.
        val item = items[position]

        // Multiplying by black turns each visible pixel of the icon black while its transparency
        // stays.
        donationView.findViewById<ImageView>(R.id.icon).setColorFilter(android.graphics.Color.BLACK, PorterDuff.Mode.MULTIPLY)
        donationView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        donationView.findViewById<TextView>(R.id.text).text = item.value
        return donationView
    }
}
