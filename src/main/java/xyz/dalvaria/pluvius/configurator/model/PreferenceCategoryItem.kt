/*
 * A settings list entry that carries only a title string.
 */
package xyz.dalvaria.pluvius.configurator.model

data class PreferenceCategoryItem(val title: String) : AppSettingsItem()
