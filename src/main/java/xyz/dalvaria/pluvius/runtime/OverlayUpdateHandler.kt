/*
 * For one feature key, this picks the overlay package whose color is nearest the user's selected
 * color and switches to it, or turns off all of the feature's overlays once the feature is
 * disabled. Constructing an instance does all the work, and the two lazy fields load the selected
 * color and the feature the first time they are read. The applied package is kept in App.sp under
 * "current_" plus the key, with "-1" meaning none. Overlay calls run on the io scheduler, and
 * their results are handled on the main thread.
 */
package xyz.dalvaria.pluvius.runtime

import android.graphics.Color
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.configurator.model.AppFeatureItem
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider
import xyz.dalvaria.pluvius.util.colorDiff

class OverlayUpdateHandler(val key: String) {

    private val selectedColor: ColorOptionItem by lazy { ColorOptionProvider.getSelectedColorOption(key) }
    private val feature: AppFeatureItem by lazy { AppFeatureProvider.getFeature(key) }

    /**
     * The runtime-enabled flag is set to true before switching. The disabling branch runs only
     * when the feature is off but the flag is still true, so a disabled feature is torn down until
     * a teardown succeeds and not again after that.
     */
    init {
        Timber.d("need to disable ${feature.key} = ${AppFeatureProvider.getFeatureRuntimeEnabled(feature.key)}")
        if (feature.isEnabled) {
            AppFeatureProvider.setFeatureRuntimeEnabled(feature.key, true)
            updateOverlay(getClosestOverlay())
        } else if (AppFeatureProvider.getFeatureRuntimeEnabled(feature.key)) disableFeature()
    }

    /**
     * This computes colorDiff between each overlay's color and the selected color and keeps the
     * pair with the smallest result. For example, diffs of 12 and 5 pick the second overlay.
     * Because sortedBy is stable, a tie goes to the overlay listed first. An empty listOfOverlays
     * makes first() throw NoSuchElementException.
     */
    private fun getClosestOverlay(): PluviusOverlay {
        Timber.d("list of Overlays = ${feature.listOfOverlays}")
        // Pairs every overlay with its color distance to the given color and picks the nearest one
        val closest = { userColor: Color ->
            val overlay = feature.listOfOverlays
            Timber.d("$key overlay = $overlay")
            overlay
                .map {
                    val overlayColor = Color.valueOf(it.color)
                    val diff = colorDiff(overlayColor, userColor)
                    Pair(diff, it)
                }
                .sortedBy { it.first }
                .first()
        }
        return closest(Color.valueOf(selectedColor.color)).let {
            Timber.d("closest overlay = $it")
            it.second
        }
    }

    private fun updateOverlay(overlay: PluviusOverlay) {
        // The "-1" default means no package has been stored for this key, so the first switch only
        // enables and disables nothing.
        val currentOverlay = App.sp.getString("current_$key", "-1")
        val needToDisable = currentOverlay != "-1"
        val newOverlay = overlay.pkgName
        // Stored before the switch completes, so the next call treats this package as current; a
        // failed switch puts the earlier value back.
        App.sp.edit().putString("current_$key", newOverlay).apply()
        // The pair is built only so its destructured names can be used in the chains and the log
        // line below.
        val (old, new) = PluviusBroadcastReceiver.OverlayPair(currentOverlay, newOverlay)
        val logResult = { result: List<String> -> Timber.d("overlay changed from $old to $new")}
        // When an overlay is already stored, flatMap makes enabling wait until disabling
        // completes. A failure in either step restores the previous stored value.
        if (needToDisable) {
            disableOverlay(old)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    enableOverlay(new)
                }
                .subscribe { result, throwable ->
                    if (throwable != null) App.sp.edit().putString("current_$key", currentOverlay).apply()
                    else logResult(result)
                }
        } else
            enableOverlay(new)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, throwable ->
                    if (throwable != null) App.sp.edit().putString("current_$key", currentOverlay).apply()
                    else logResult(result)
                }
    }

    /**
     * Every package in the feature's list is disabled, not only the one stored as current.
     */
    private fun disableFeature() {
        feature.listOfOverlays
            .map { it.pkgName }
            .let { disableAllOverlays(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, throwable ->
                Timber.d("disabled all $key overlays $result")
                // The flag is cleared only once disabling has succeeded, so a failure is retried.
                if (throwable == null) AppFeatureProvider.setFeatureRuntimeEnabled(feature.key, false)
            }
    }
}
