/*
 * Lists the overlays that OverlayProvider returns for key as cards showing each overlay's color
 * and its hex value. Tapping a card stores that color in the app's shared preferences under key
 * plus ".manual", then passes the overlay to onClick.
 */
package xyz.dalvaria.pluvius.configurator.adapter

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.provider.OverlayProvider
import xyz.dalvaria.pluvius.runtime.PluviusOverlay

class ManualColorAdapter(val key: String, val onClick: (PluviusOverlay) -> Unit) : RecyclerView.Adapter<ManualColorAdapter.ManualColorViewHolder>() {
    /**
     * Fetched on first access, such as the first getItemCount call, and kept for this adapter's
     * lifetime with no reload.
     */
    val items: List<PluviusOverlay> by lazy {
        OverlayProvider.provideOverlays(key)
    }

    class ManualColorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManualColorViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.listitem_palette_color, parent, false)
        return ManualColorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ManualColorViewHolder, position: Int) {
        val item = items[position]
        with(holder.itemView) {

            val rootContainer = findViewById<CardView>(R.id.cardRootContainer)
            rootContainer.setBackgroundColor(item.color)
            val cardTitle = findViewById<TextView>(R.id.cardTitle)
            // The hex text is unpadded and includes alpha, so opaque red shows as ffff0000 and
            // fully transparent black as 0.
            cardTitle.text = Integer.toHexString(item.color)

            findViewById<FrameLayout>(R.id.cardContentContainer).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // apply writes asynchronously, so the value may not be on disk yet when
                    // onClick runs.
                    App.sp.edit().putInt("${key}.manual", item.color).apply()
                    onClick(item)
                }

            })
        }
    }

}
