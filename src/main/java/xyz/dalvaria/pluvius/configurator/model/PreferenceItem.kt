/*
 * A settings list entry with title, summary and drawable icon; clickListener receives the Context
 * and this item, and by default does nothing.
 */
package xyz.dalvaria.pluvius.configurator.model

import android.content.Context
import android.support.annotation.DrawableRes

data class PreferenceItem(val title: String,
                          val summary: String,
                          @DrawableRes val icon: Int,
                          val clickListener: (Context, PreferenceItem) -> Unit = { _, _ -> },
                          val key: String = "") : AppSettingsItem()
