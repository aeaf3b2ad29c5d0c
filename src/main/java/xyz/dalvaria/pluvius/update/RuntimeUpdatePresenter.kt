/*
 * Undoes a Pluvius setup at most once per presenter. wipePluvius checks the first-start flag and
 * disables the accent and System UI overlay features. It then resets the stored mode and flag,
 * broadcasts the wipe action and runs the removal that matches the stored mode. It reports the
 * finished mode through onWipeCompleted, which the activity observes.
 */
package xyz.dalvaria.pluvius.update

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Intent
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.configurator.provider.OverlayProvider
import xyz.dalvaria.pluvius.runtime.removePluviusFromSystem
import xyz.dalvaria.pluvius.runtime.uninstallOverlays
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain

class RuntimeUpdatePresenter : ViewModel() {

    /**
     * postValue lets the removal callbacks publish from any thread; observers receive the value on
     * the main thread.
     */
    val onWipeCompleted: MutableLiveData<String> = MutableLiveData()
    /**
     * Never set back to false, so a second call on the same presenter always returns here.
     */
    private var isWipeInProgress = false

    fun wipePluvius() {
        // Proceeds only when isFirstStart is true; otherwise nothing is posted at all.
        if (!App.sp.getBoolean("isFirstStart", false)) return

        if (isWipeInProgress) return

        isWipeInProgress = true

        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)

        // Read before the reset on the next line, otherwise the when below would always see "-1".
        // Any value other than the three modes, including that default, matches no branch and
        // posts nothing.
        val selectedApplicationMode = App.sp.getString("selectedApplicationMode", "-1")
        App.sp.edit().putString("selectedApplicationMode", "-1").apply()
        // Clearing the flag makes any later call, even on a new presenter, stop at the first
        // check.
        App.sp.edit().putBoolean("isFirstStart", false).apply()
        App.app.sendBroadcast(Intent("dalvaria.pluvius.wipe"))

        // Undo the installation according to the mode it was done in
        when (selectedApplicationMode) {
            "APPLICATION_MODE_SYSTEM" -> {
                removePluviusFromSystem().subscribeOnBackgroundObserveOnMain { _, error ->
                    if (error != null) return@subscribeOnBackgroundObserveOnMain Timber.e(error)
                    Timber.d("Uninstall completed")
                    onWipeCompleted.postValue("APPLICATION_MODE_SYSTEM")
                }
            }
            "APPLICATION_MODE_PM" -> {
                val packageNames = OverlayProvider.provideAllPluviusOverlays().map { it.pkgName }
                // The error argument is ignored, so completion is posted even when uninstalling
                // fails.
                uninstallOverlays(packageNames).subscribeOnBackgroundObserveOnMain { _, _ ->
                    onWipeCompleted.postValue("APPLICATION_MODE_PM")
                }
            }
            "APPLICATION_MODE_MAGISK" -> {
                // Nothing is removed here; the posted mode only lets the activity point the user
                // to Magisk.
                onWipeCompleted.postValue("APPLICATION_MODE_MAGISK")
            }
        }

    }
}
