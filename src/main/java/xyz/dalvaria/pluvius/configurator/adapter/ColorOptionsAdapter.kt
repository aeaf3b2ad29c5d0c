/*
 * Shows a feature's color options as tappable cards, each tinted through the feature's overlays
 * and badged when selected. Tapping a custom-color card starts ManualColorPickerActivity for a
 * result; any other card goes through selectItem, which flags that one row, refreshes the list,
 * stores the choice in ColorOptionProvider and calls onClick. updateItemColor changes one row's
 * color in place.
 */
package xyz.dalvaria.pluvius.configurator.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import timber.log.Timber
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.ManualColorPickerActivity
import xyz.dalvaria.pluvius.configurator.TriangleShapeLayout
import xyz.dalvaria.pluvius.configurator.model.AppFeatureItem
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider

class ColorOptionsAdapter(
    val activity: Activity,
    private val featureItem: AppFeatureItem,
    val onClick: (ColorOptionItem) -> Unit
) :
    RecyclerView.Adapter<ColorOptionsAdapter.ViewHolder>() {

    /**
     * Starts as a copy of the feature's list but holds the same ColorOptionItem objects, so flag
     * and color changes made here also show through featureItem.listOfColors.
     */
    var data = featureItem.listOfColors.toMutableList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.listitem_palette_color, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        with(holder.itemView) {

            val rootContainer = findViewById<CardView>(R.id.cardRootContainer)
            // The card shows the option resolved against the feature's overlays, not its plain
            // color field.
            rootContainer.setCardBackgroundColor(item.getActualColor(featureItem.listOfOverlays))
            val cardTitle = findViewById<TextView>(R.id.cardTitle)
            cardTitle.text = item.name
            val selectedView = findViewById<TriangleShapeLayout>(R.id.selectedItemBadge)
            selectedView.visibility = if (item.isSelected) View.VISIBLE else View.GONE

            findViewById<FrameLayout>(R.id.cardContentContainer).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (item.isCustomColor) {
                        val intent = Intent(context, ManualColorPickerActivity::class.java)
                        intent.putExtra("type",item.type)
                        intent.putExtra("position",position)
                        // Request code 999 and the type and position extras are all the hosting
                        // activity receives to tie the picker's result back to this row.
                        activity.startActivityForResult(intent, 999)
                    } else {
                        selectItem(position)
                    }
                }

            })
        }
    }

    fun selectItem(position: Int) {
        // apply changes each existing item and returns it, so only the flags change; for position
        // 2 of four rows they become false, false, true, false.
        data = data.mapIndexed { index, item ->
            item.apply {
                this.isSelected = index == position
            }
        }.toMutableList()
        // Both the old and the new selected rows must redraw, so the whole list is refreshed.
        notifyDataSetChanged()
        val item = data[position]
        Timber.d("selected item ${item} at position ${position}")
        ColorOptionProvider.setSelected(
            item.type,
            position
        )
        onClick(item)
    }
    fun updateItemColor(position: Int, color:Int) {
        data[position].color = color
        notifyItemChanged(position)
    }

    fun selectItem(item: ColorOptionItem) {
        selectItem(data.indexOf(item))
    }

    /**
     * Throws NoSuchElementException when no row is flagged.
     */
    fun getSelectedItem() = data.first { it.isSelected }
}
