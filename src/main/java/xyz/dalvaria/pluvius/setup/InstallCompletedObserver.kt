/*
 * Handles the finish page once installation completes and receives the install mode. It hides
 * progress, unlocks paging and stores a preference flag. It lets the screen sleep again and
 * appends "Done" to the report. It then points the action button at either the configurator or a
 * device reboot, depending on the mode.
 */
package xyz.dalvaria.pluvius.setup

import android.arch.lifecycle.Observer
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R

/**
 * Updates the finish page once the runtime installation has completed.
 */
internal class InstallCompletedObserver(val fragment: FinishSetupFragment) : Observer<String> {
	override fun onChanged(mode: String?) {
		fragment.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
		fragment.activity.setPageScrollEnabled(true)
		
		// Writes the isFirstStart preference asynchronously through apply().
		App.sp.edit().putBoolean("isFirstStart", true).apply()
		
		fragment.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		// Appends to the existing report text rather than replacing it, keeping earlier progress
		// lines.
		fragment.requireView().findViewById<TextView>(R.id.report).text = "${fragment.requireView().findViewById<TextView>(R.id.report).text}• Done.\n"
		
		// Only the exact string APPLICATION_MODE_MAGISK opens the configurator; any other value,
		// including null, takes the reboot path.
		when (mode) {
			"APPLICATION_MODE_MAGISK" -> {
				fragment.activity.actionButton.text = "OPEN CONFIGURATOR"
				fragment.activity.actionButton.setOnClickListener(OpenConfiguratorClickListener(this))
			}
			
			else -> {
				// Adds a reboot notice after the Done line.
				fragment.requireView().findViewById<TextView>(R.id.report).text = "${fragment.requireView().findViewById<TextView>(R.id.report).text}• System Requires reboot in order for Pluvius to work!"
				fragment.activity.actionButton.text = "Reboot Device"
				fragment.activity.actionButton.setOnClickListener(RebootClickListener)
			}
		}
	}
	
}
