/*
 * Finds installed packages that declare overlay metadata and turns them into PluviusOverlay
 * values. Each one holds the package name, an int colour and a string target read from the
 * package's metadata bundle.
 */
package xyz.dalvaria.pluvius.configurator.provider

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import io.reactivex.Single
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.runtime.OverlayItem
import xyz.dalvaria.pluvius.runtime.PluviusOverlay
import xyz.dalvaria.pluvius.runtime.getOverlayList

object OverlayProvider {
    const val KEY_FEATURE = "dalvaria.overlay.feature"
    const val KEY_OVERLAY_TARGET = "dalvaria.overlay.target"
    const val KEY_OVERLAY_COLOR = "dalvaria.overlay.value"
    private const val KEY_RUNTIME_VERSION = "dalvaria.runtime.version"

    /**
     * Queried on first use and then cached for the object's lifetime, so packages installed later
     * are not seen.
     */
    private val allApps: List<ApplicationInfo> by lazy {
        App.app.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    }

    /**
     * Keeps packages whose feature entry equals key; the casts need both the value and target
     * entries present with those types.
     */
    fun provideOverlays(key: String): List<PluviusOverlay> =
        allApps.filter {
            it.metaData != null && it.metaData.containsKey(KEY_FEATURE) && it.metaData.get(KEY_FEATURE) == key
        }.map {
            PluviusOverlay(
                it.packageName,
                it.metaData.get(KEY_OVERLAY_COLOR) as Int,
                it.metaData.get(KEY_OVERLAY_TARGET) as String
            )
        }

    /**
     * Same mapping as provideOverlays, but it accepts any feature value.
     */
    fun provideAllPluviusOverlays(): List<PluviusOverlay> =
        allApps.filter {
            it.metaData != null && it.metaData.containsKey(KEY_FEATURE)
        }.map {
            PluviusOverlay(
                it.packageName,
                it.metaData.get(KEY_OVERLAY_COLOR) as Int,
                it.metaData.get(KEY_OVERLAY_TARGET) as String
            )
        }

    fun provideAllOverlays(): Single<List<OverlayItem>> =
        getOverlayList()
}
