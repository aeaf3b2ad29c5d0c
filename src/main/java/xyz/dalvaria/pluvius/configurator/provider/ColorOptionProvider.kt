/*
 * Supplies the colour choices for each theme feature and records which one is picked. The
 * selection is an int stored in App.sp under the feature key itself. Each option is marked
 * selected when that int equals its enum ordinal, so each enum's order must match its list's
 * order. Colours are fixed values, the shared vibrant colours from preferences, or a per-feature
 * custom value under the key plus ".manual".
 */
package xyz.dalvaria.pluvius.configurator.provider

import android.graphics.Color
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider.APP_FEATURE_ACCENT
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider.APP_FEATURE_NOTIFICATIONS
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider.APP_FEATURE_SYSTEMUI

object ColorOptionProvider {
    /**
     * Ordinals are the stored selection indexes: VIBRANT is 0 and matches the first item, and
     * CUSTOM is 3 and matches the fourth.
     */
    private enum class AccentIndexes {
        VIBRANT,
        LIGHT_VIBRANT,
        DARK_VIBRANT,
        CUSTOM
    }

    /**
     * DYNAMIC_LIGHT (3) and DYNAMIC_DARK (4) follow CUSTOM (2), so reordering entries here changes
     * which list item a saved index picks.
     */
    private enum class SystemUIIndexes {
        DARK,
        BLACK,
        CUSTOM,
        DYNAMIC_LIGHT,
        DYNAMIC_DARK
    }

    private enum class NotificationsIndexes {
        LIGHT,
        DARK,
        BLACK,
        DYNAMIC
    }

    /**
     * The three vibrant options read colorVibrant, colorLightVibrant and colorDarkVibrant from
     * preferences and fall back to black when unset. Only the custom option passes true as the
     * last flag, and it defaults to green.
     */
    private fun provideAccentColorOptions(): List<ColorOptionItem> {
        return listOf(
            ColorOptionItem(
                "Vibrant",
                App.sp.getInt("colorVibrant", Color.BLACK),
                APP_FEATURE_ACCENT,
                isSelected(APP_FEATURE_ACCENT, AccentIndexes.VIBRANT.ordinal),
                false
            ),
            ColorOptionItem(
                "Light Vibrant",
                App.sp.getInt("colorLightVibrant", Color.BLACK),
                APP_FEATURE_ACCENT,
                isSelected(APP_FEATURE_ACCENT, AccentIndexes.LIGHT_VIBRANT.ordinal),
                false
            ),
            ColorOptionItem(
                "Dark Vibrant",
                App.sp.getInt("colorDarkVibrant", Color.BLACK),
                APP_FEATURE_ACCENT,
                isSelected(APP_FEATURE_ACCENT, AccentIndexes.DARK_VIBRANT.ordinal),
                false
            ),
            ColorOptionItem(
                "Custom Color",
                App.sp.getInt(
                    "$APP_FEATURE_ACCENT.manual",
                    Color.GREEN
                ),
                APP_FEATURE_ACCENT,
                isSelected(APP_FEATURE_ACCENT, AccentIndexes.CUSTOM.ordinal),
                true
            )
        )
    }

    /**
     * Dynamic Light and Dynamic Dark reuse the stored light and dark vibrant colours from the
     * accent options, so they follow whatever is saved there.
     */
    private fun provideSystemUIColorOptions(): List<ColorOptionItem> {
        return mutableListOf(
            ColorOptionItem(
                "Dark",
                Color.parseColor("#212121"),
                APP_FEATURE_SYSTEMUI,
                isSelected(APP_FEATURE_SYSTEMUI, SystemUIIndexes.DARK.ordinal),
                false
            ),
            ColorOptionItem(
                "Black",
                Color.parseColor("#000000"),
                APP_FEATURE_SYSTEMUI,
                isSelected(APP_FEATURE_SYSTEMUI, SystemUIIndexes.BLACK.ordinal),
                false
            ),
            ColorOptionItem(
                "Custom Color",
                App.sp.getInt(
                    "$APP_FEATURE_SYSTEMUI.manual",
                    Color.GREEN
                ),
                APP_FEATURE_SYSTEMUI,
                isSelected(APP_FEATURE_SYSTEMUI, SystemUIIndexes.CUSTOM.ordinal),
                true
            ),
            ColorOptionItem(
                "Dynamic Light",
                App.sp.getInt("colorLightVibrant", Color.BLACK),
                APP_FEATURE_SYSTEMUI,
                isSelected(APP_FEATURE_SYSTEMUI, SystemUIIndexes.DYNAMIC_LIGHT.ordinal),
                false
            ),
            ColorOptionItem(
                "Dynamic Dark",
                App.sp.getInt("colorDarkVibrant", Color.BLACK),
                APP_FEATURE_SYSTEMUI,
                isSelected(APP_FEATURE_SYSTEMUI, SystemUIIndexes.DYNAMIC_DARK.ordinal),
                false
            )
        )
    }

    /**
     * Dynamic reuses the light vibrant colour; the other three are fixed colours, and this feature
     * has no custom entry.
     */
    private fun provideNotificationColorOptions(): List<ColorOptionItem> {
        return mutableListOf(
            ColorOptionItem(
                "Light",
                Color.WHITE,
                APP_FEATURE_NOTIFICATIONS,
                isSelected(APP_FEATURE_NOTIFICATIONS, NotificationsIndexes.LIGHT.ordinal),
                false
            ),
            ColorOptionItem(
                "Dark",
                Color.DKGRAY,
                APP_FEATURE_NOTIFICATIONS,
                isSelected(APP_FEATURE_NOTIFICATIONS, NotificationsIndexes.DARK.ordinal),
                false
            ),
            ColorOptionItem(
                "Black",
                Color.parseColor("#000000"),
                APP_FEATURE_NOTIFICATIONS,
                isSelected(APP_FEATURE_NOTIFICATIONS, NotificationsIndexes.BLACK.ordinal),
                false
            ),
            ColorOptionItem(
                "Dynamic",
                App.sp.getInt("colorLightVibrant", Color.BLACK),
                APP_FEATURE_NOTIFICATIONS,
                isSelected(APP_FEATURE_NOTIFICATIONS, NotificationsIndexes.DYNAMIC.ordinal),
                false
            )
        )
    }

    /**
     * Unknown types yield an empty list rather than an error.
     */
    fun provideColorItems(type: String): List<ColorOptionItem> =
        when (type) {
            APP_FEATURE_ACCENT -> provideAccentColorOptions()
            APP_FEATURE_SYSTEMUI -> provideSystemUIColorOptions()
            APP_FEATURE_NOTIFICATIONS -> provideNotificationColorOptions()
            else -> arrayListOf()
        }

    /**
     * With nothing stored the value reads as 0, so each feature's first option counts as selected
     * by default.
     */
    private fun isSelected(key: String, index: Int): Boolean =
        App.sp.getInt(key, 0) == index

    /**
     * Stores the index as given, and apply() persists it asynchronously; for example,
     * setSelected(APP_FEATURE_SYSTEMUI, 3) makes Dynamic Light the selected option.
     */
    fun setSelected(key: String, index: Int) = App.sp.edit().putInt(key, index).apply()

    /**
     * Rebuilds the list and returns its first selected item. A stored index outside the list, such
     * as 4 for the accent feature, leaves none selected, and first then throws
     * NoSuchElementException. Any other key gets a placeholder that is marked selected.
     */
    fun getSelectedColorOption(key: String): ColorOptionItem {
        return when (key) {
            APP_FEATURE_ACCENT -> provideAccentColorOptions().first { it.isSelected }
            APP_FEATURE_SYSTEMUI -> provideSystemUIColorOptions().first { it.isSelected }
            APP_FEATURE_NOTIFICATIONS -> provideNotificationColorOptions().first { it.isSelected }
            else -> ColorOptionItem(
                "should not happen",
                Color.BLACK,
                isSelected = true,
                isCustomColor = false
            )
        }
    }
}
