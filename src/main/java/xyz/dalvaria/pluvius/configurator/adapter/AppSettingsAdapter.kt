/*
 * Lists settings from SettingsProvider as a mix of category headers and clickable preference rows.
 * Each entry's class decides its view type, which picks the layout and holder class. Binding then
 * branches on the holder class and casts the entry to match. Preference icons and category titles
 * are tinted with the accent color, and tapping a row hands the row's context and item to that
 * item's own clickListener.
 */
package xyz.dalvaria.pluvius.configurator.adapter

import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.model.PreferenceCategoryItem
import xyz.dalvaria.pluvius.configurator.model.PreferenceItem
import xyz.dalvaria.pluvius.configurator.provider.SettingsProvider
import xyz.dalvaria.pluvius.util.fetchAccentColor

/**
 * RecyclerView adapter to display settings items
 */
class AppSettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_PREFERENCE = 0
    private val VIEW_TYPE_CATEGORY = 1

    /**
     * Fetched on first access, normally the first getItemCount call, then kept for the adapter's
     * lifetime.
     */
    val items by lazy { SettingsProvider.provideSettings() }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only PreferenceItem entries get the preference type. Any other entry, not just
     * PreferenceCategoryItem, is treated as a category.
     */
    override fun getItemViewType(position: Int) = when {
        (items[position] is PreferenceItem) -> VIEW_TYPE_PREFERENCE
        else -> VIEW_TYPE_CATEGORY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = if (viewType == VIEW_TYPE_PREFERENCE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_preference, parent, false)
            PreferenceHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_preference_category, parent, false)
            CategoryHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PreferenceHolder) {
            // The holder was created for this position's view type, so a PreferenceHolder here
            // always pairs with a PreferenceItem.
            val item = items[position] as PreferenceItem

            holder.itemView.findViewById<TextView>(R.id.title).text = item.title
            holder.itemView.findViewById<TextView>(R.id.summary).text = item.summary
            holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            // SRC_ATOP keeps the icon's alpha and replaces its color, so each icon becomes an
            // accent-colored shape. The accent color is fetched again on every bind.
            holder.itemView.findViewById<ImageView>(R.id.icon).setColorFilter(holder.itemView.context.fetchAccentColor(), PorterDuff.Mode.SRC_ATOP)
            // The context comes from the row view, so the listener gets the context the list is
            // shown in.
            holder.itemView.findViewById<RelativeLayout>(R.id.container).setOnClickListener { item.clickListener(holder.itemView.context, item) }
        } else {
            // Any entry that is neither a PreferenceItem nor a PreferenceCategoryItem makes this
            // cast throw ClassCastException.
            val item = items[position] as PreferenceCategoryItem

            holder.itemView.findViewById<TextView>(R.id.category).text = item.title
            holder.itemView.findViewById<TextView>(R.id.category).setTextColor(holder.itemView.context.fetchAccentColor())
        }
    }

    class PreferenceHolder(view: View) : RecyclerView.ViewHolder(view)
    class CategoryHolder(view: View) : RecyclerView.ViewHolder(view)
}
