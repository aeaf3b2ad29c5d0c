/*
 * Lets the user pick a runtime mode during setup and unlocks paging to the next page only once
 * that mode's requirements are confirmed. Taps on the mode rows go through selectRuntimeMode,
 * which records the choice on the shared presenter and updates the radio buttons. For the root
 * modes it calls makeSureRootAccessGiven, which checks root off the main thread. Only after that
 * check succeeds, and for MAGISK after a second module check, is the mode string written to App.sp
 * and page scrolling enabled. Otherwise paging is locked or left as it was, and the radio buttons
 * are cleared.
 */
package xyz.dalvaria.pluvius.setup

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import kotlinx.android.synthetic.main.fragment_mode_select.*
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.runtime.isMagiskModuleActive
import xyz.dalvaria.pluvius.runtime.isSU
import xyz.dalvaria.pluvius.util.fetchAccentColor
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain

class ModeSelectFragment : AbsSetupFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mode_select, container, false)
    }

    override fun onViewSetVisible() {

        // Re-applies the presenter's stored mode first, so coming back to this page re-runs its
        // checks and sets the paging lock again.
        selectRuntimeMode(presenter.selectedRuntimeMode)

        systemMode.setOnClickListener {
            selectRuntimeMode(SetupPresenter.RuntimeMode.SYSTEM)
        }

        magiskMode.setOnClickListener {
            selectRuntimeMode(SetupPresenter.RuntimeMode.MAGISK)
        }

        // On API 28 (P) and newer the PM row is greyed out and gets no click listener, so in this
        // file PM can only be reached through a stored presenter value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pmModeRadioButton.isEnabled = false
            pmModeTitle.setTextColor(activity.getColor(android.R.color.darker_gray))
            pmModeSummary.setTextColor(activity.getColor(android.R.color.darker_gray))
        } else {
            pmMode.setOnClickListener {
                selectRuntimeMode(SetupPresenter.RuntimeMode.PM)
            }
        }
    }

    private fun selectRuntimeMode(mode: SetupPresenter.RuntimeMode) {

        // Unchecks all four radio buttons so that each branch can check exactly one;
        // noRootModeRadioButton is cleared here but never checked in this function.
        fun clearAllModes() {
            noRootModeRadioButton.isChecked = false
            pmModeRadioButton.isChecked = false
            systemModeRadioButton.isChecked = false
            magiskModeRadioButton.isChecked = false
        }

        // Stored before any check, so the presenter keeps the chosen mode even when the root or
        // module check later fails.
        presenter.selectedRuntimeMode = mode

        when (mode) {
            SetupPresenter.RuntimeMode.SYSTEM -> {
                clearAllModes()
                systemModeRadioButton.isChecked = true

                // The preference write and the paging unlock run only inside the callback, after
                // root is confirmed; each mode writes its own value under the same
                // "selectedApplicationMode" key.
                makeSureRootAccessGiven {
                    App.sp.edit().putString("selectedApplicationMode", "APPLICATION_MODE_SYSTEM").apply()
                    activity.setPageScrollEnabled(true)
                }
            }

            SetupPresenter.RuntimeMode.PM -> {
                clearAllModes()
                pmModeRadioButton.isChecked = true

                makeSureRootAccessGiven {
                    App.sp.edit().putString("selectedApplicationMode", "APPLICATION_MODE_PM").apply()
                    activity.setPageScrollEnabled(true)
                }
            }

            SetupPresenter.RuntimeMode.MAGISK -> {
                clearAllModes()
                magiskModeRadioButton.isChecked = true

                makeSureRootAccessGiven {
                    // Magisk mode also needs the module to be active. If it is not, the guide is
                    // shown, nothing is saved and paging is locked.
                    isMagiskModuleActive().subscribeOnBackgroundObserveOnMain { isModuleActive, _ ->
                        if (isModuleActive == true) {
                            App.sp.edit().putString("selectedApplicationMode", "APPLICATION_MODE_MAGISK").apply()
                            activity.setPageScrollEnabled(true)
                        } else {
                            activity.setPageScrollEnabled(false)
                            this.showMagiskGuide()
                        }
                    }

                }
            }

            else -> {
                // Any mode not handled above clears every button and locks paging without writing
                // a preference.
                clearAllModes()
                activity.setPageScrollEnabled(false)
            }
        }
    }

    // Checks root access in the background and runs [andThen] only when it is granted
    private fun makeSureRootAccessGiven(andThen: () -> Unit) {
        // The spinner stays visible while the check runs and is hidden again on both outcomes.
        progressBar.visibility = View.VISIBLE
        // The result arrives on the main thread, so the callback can touch views and show a Toast
        // directly; a null result is handled the same as false.
        isSU().subscribeOnBackgroundObserveOnMain { isRoot, _ ->
            if (isRoot == true) {
                Timber.d("root given!")
                progressBar.visibility = View.INVISIBLE
                andThen.invoke()
            } else {
                Timber.d("root denied!")
                Toast.makeText(activity, "Root is unavailable! You can't use this mode :(", Toast.LENGTH_LONG).show()
                progressBar.visibility = View.INVISIBLE
                // On denial the buttons are unchecked, but page scrolling is left as it was and
                // nothing is written to preferences.
                systemModeRadioButton.isChecked = false
                pmModeRadioButton.isChecked = false
                magiskModeRadioButton.isChecked = false
            }

        }
    }

    /**
     * Builds and shows a dialog whose positive button opens the module manager by explicit
     * component name; the Cancel handler does nothing beyond closing the dialog.
     */
    fun showMagiskGuide() {
        LovelyStandardDialog(context)
            .setTopTitle("Magisk Module is not active!")
            .setIcon(R.drawable.guy_fawkes_mask)
            .setIconTintColor(Color.WHITE)
            .setTopTitleColor(Color.WHITE)
            .setTopColor(activity.fetchAccentColor())
            .setMessage(
                "Pluvius doesn't see magisk module as installed.\n\n" +
                "Here's how to install it:\n\n" +
                "1. Press 'Open Magisk' in this dialog.\n" +
                "2. It will open Magisk Downloads Page.\n" +
                "3. Search for Pluvius.\n" +
                "4. Install found Pluvius module.\n" +
                "5. Reboot and come here again."
            )
            .setPositiveButton("Open Magisk") {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.component = ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.MainActivity")
                // The "section" extra set to "downloads" asks the target activity to open on its
                // downloads page, which step 2 of the dialog message describes.
                intent.putExtra("section", "downloads")
                startActivity(intent)
            }
            .setNegativeButton("Cancel") {
                
            }
            .show()
    }
}
