/*
 * Shows one card per app feature, each previewing the feature over the given wallpaper with its
 * currently selected color option. The feature list is loaded once when the adapter is built. Each
 * bind looks up the selected color option by the feature's key. Card taps go to the onClick
 * callback, which receives this adapter so it can call setItemEnabled or setColorSelected back on
 * it to change state and redraw every card.
 */
package xyz.dalvaria.pluvius.configurator.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import timber.log.Timber

import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.TriangleShapeLayout
import xyz.dalvaria.pluvius.configurator.model.AppFeatureItem
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider
import xyz.dalvaria.pluvius.util.fetchAccentColor

/**
 * A RecyclerView adapter for [AppFeatureItem] data.
 */

class AppFeaturesAdapter(
    val context: Context,
    val wallpaper: BitmapDrawable,
    val onClick: (AppFeaturesAdapter, AppFeatureItem) -> Unit
) :
    RecyclerView.Adapter<AppFeaturesAdapter.ViewHolder>() {

    /**
     * Loaded once per adapter. setItemEnabled changes isEnabled on these items directly, besides
     * persisting it.
     */
    private val data = AppFeatureProvider.provideAppFeatures()

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * Resolved on first use and then cached for the adapter's lifetime, so later binds reuse the
     * same color.
     */
    val accentColor: Int by lazy { context.fetchAccentColor() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.listitem_app_feature, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = data[position]

        Timber.d("app feature = $currentItem")

        // Looked up on every bind instead of being kept on the item, so a new selection shows
        // after any notifyDataSetChanged.
        val selectedOption = ColorOptionProvider.getSelectedColorOption(currentItem.key)

        holder.itemView.findViewById<ImageView>(R.id.wallpaperPreview).setImageDrawable(wallpaper)
        holder.itemView.findViewById<TextView>(R.id.cardTitle).text = currentItem.name
        holder.itemView.findViewById<TextView>(R.id.cardSummary).text = selectedOption.name
        holder.itemView.findViewById<Switch>(R.id.switchIndicator).isChecked = currentItem.isEnabled
        // The badge shows only when the feature is paid and the user is not pro. For example, a
        // paid feature with isPro true hides it.
        holder.itemView.findViewById<TriangleShapeLayout>(R.id.badgePaidItem).visibility = if (currentItem.isPaidFeature && !App.isPro) View.VISIBLE else View.GONE
        // The listener captures this bind's item, and a recycled holder replaces it with the new
        // item on its next bind.
        holder.itemView.findViewById<LinearLayout>(R.id.cardContainer).setOnClickListener { onClick(this@AppFeaturesAdapter, currentItem) }

        // Holders are recycled, so the previous item's preview must be removed before this one is
        // inflated. Otherwise previews would stack in the container.
        holder.itemView.findViewById<FrameLayout>(R.id.previewContainer).removeAllViews()
        // The preview is inflated with the container as its parent but not attached, so the
        // container's layout params apply. The next line attaches it.
        val preview = inflater.inflate(currentItem.previewLayout, holder.itemView.findViewById<FrameLayout>(R.id.previewContainer), false)
        holder.itemView.findViewById<FrameLayout>(R.id.previewContainer).addView(preview)
        // Runs after attaching, so the behavior works on a preview that is already in the
        // hierarchy, using this item and its selected option.
        currentItem.previewBehavior.invoke(preview, currentItem, selectedOption)

        Timber.d("col2 = $selectedOption")

        // Both branches set visibility because a recycled card may still be showing the overlay
        // from an unavailable item.
        if (currentItem.unavailabilityReason != null) {
            holder.itemView.findViewById<FrameLayout>(R.id.cardOverlayContainer).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.cardOverlayContainerText).setTextColor(accentColor)
            holder.itemView.findViewById<TextView>(R.id.cardOverlayContainerText).text = currentItem.unavailabilityReason
        } else {
            holder.itemView.findViewById<FrameLayout>(R.id.cardOverlayContainer).visibility = View.GONE
        }
    }

    /**
     * Throws NoSuchElementException when no feature has this key. Updates the in-memory item,
     * persists the change through AppFeatureProvider, then redraws all cards, since no position is
     * known here.
     */
    fun setItemEnabled(key: String, isEnabled: Boolean) {
        val item = data.first { it.key == key }
        item.isEnabled = isEnabled

        Timber.d("setItemSelected key = $key, isEnabled = $isEnabled")

        AppFeatureProvider.setFeatureEnabled(item.key, isEnabled)

        notifyDataSetChanged()
    }

    /**
     * Reads the in-memory flag, not the provider. Throws NoSuchElementException for an unknown
     * key.
     */
    fun getItemEnabled(key: String): Boolean {
        val item = data.first { it.key == key }
        return item.isEnabled
    }

    /**
     * Only logs and redraws. Cards show the selection because onBindViewHolder reads it from
     * ColorOptionProvider.
     */
    fun setColorSelected(color: ColorOptionItem) {
        Timber.d("color Selected: $color")
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
