/*
 * Builds the three theme feature entries the configurator shows and stores their on/off flags in
 * App.sp. provideAppFeatures builds each entry from its stored enabled flag and the colour options
 * from ColorOptionProvider. Accent and SystemUI also get their installed overlays from
 * OverlayProvider. Every call rereads preferences. The flags use the feature key plus a suffix, so
 * they never share a name with the selected index that ColorOptionProvider writes under the bare
 * key.
 */
package xyz.dalvaria.pluvius.configurator.provider

import android.os.Build
import android.widget.LinearLayout
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.model.AppFeatureItem

object AppFeatureProvider {
    const val APP_FEATURE_ACCENT = "dalvaria.overlay.accent"
    const val APP_FEATURE_SYSTEMUI = "dalvaria.overlay.systemui"
    const val APP_FEATURE_NOTIFICATIONS = "dalvaria.overlay.notifications"

    fun provideAppFeatures(): List<AppFeatureItem> {
        val accentEnabled = getFeatureEnabled(APP_FEATURE_ACCENT)
        val accentColorOptions = ColorOptionProvider.provideColorItems(APP_FEATURE_ACCENT)
        val accentOverlays = OverlayProvider.provideOverlays(APP_FEATURE_ACCENT)
        val accentItem = AppFeatureItem(
            "Adaptive System Accent",
            accentEnabled,
            false,
            APP_FEATURE_ACCENT,
            R.layout.preview_accent,
            { _, _, _ -> },
            accentOverlays,
            accentColorOptions
        )

        val systemUiEnabled = getFeatureEnabled(APP_FEATURE_SYSTEMUI)
        val systemUiColorOptions = ColorOptionProvider.provideColorItems(APP_FEATURE_SYSTEMUI)
        val systemUiOverlays = OverlayProvider.provideOverlays(APP_FEATURE_SYSTEMUI)
        // The last argument is a message only when SDK_INT is exactly 26; API 27 and others pass
        // null.
        val systemUiItem = AppFeatureItem(
            "Adaptive SystemUI Theme",
            systemUiEnabled,
            true,
            APP_FEATURE_SYSTEMUI,
            R.layout.preview_systemui_light,
            { view, selectedAppFeature, selectedColor ->
                val container = view.findViewById<LinearLayout>(R.id.qsContainer)
                // The preview paints the quick settings container with the colour the option
                // resolves against this feature's overlay list.
                container.setBackgroundColor(selectedColor.getActualColor(selectedAppFeature.listOfOverlays))
                // mutate() gives this background its own drawable state, so the alpha change stays
                // off other users of the same drawable; 220 of 255 is about 86 percent opaque.
                container.background.mutate().apply {
                    this.alpha = 220
                }
            },
            systemUiOverlays,
            systemUiColorOptions,
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) "Temporarily disabled on 8.0" else null
        )

        val notificationsEnabled = getFeatureEnabled(APP_FEATURE_NOTIFICATIONS)
        val notificationsColorOptions = ColorOptionProvider.provideColorItems(APP_FEATURE_NOTIFICATIONS)
        // No overlay lookup is done for notifications, so its item carries no overlays.
        val notificationsItem = AppFeatureItem(
            "Adaptive Notifications Theme",
            notificationsEnabled,
            true,
            APP_FEATURE_NOTIFICATIONS,
            R.layout.preview_notification_light,
            { _, _, _ -> },
            emptyList(),
            notificationsColorOptions,
            "In development..."
        )

        return listOf(
            accentItem,
            systemUiItem,
            notificationsItem
        )
    }

    /**
     * Rebuilds the whole list on each call; first throws NoSuchElementException for any key other
     * than the three constants.
     */
    fun getFeature(key: String): AppFeatureItem =
        provideAppFeatures().first { it.key == key }

    /**
     * Stored under the key plus ".enabled", for example "dalvaria.overlay.accent.enabled"; apply()
     * writes asynchronously.
     */
    fun setFeatureEnabled(key: String, isEnabled: Boolean) =
        App.sp.edit().putBoolean("${key}.enabled", isEnabled).apply()

    fun getFeatureEnabled(key: String, defaultValue: Boolean = false) =
        App.sp.getBoolean("${key}.enabled", defaultValue)

    fun setFeatureRuntimeEnabled(key: String, isEnabled: Boolean) =
        App.sp.edit().putBoolean("${key}.runtime.enabled", isEnabled).apply()

    /**
     * Unlike the enabled flag this defaults to true, so a key with no stored value counts as
     * runtime-enabled.
     */
    fun getFeatureRuntimeEnabled(key: String) =
        App.sp.getBoolean("${key}.runtime.enabled", true)
}
