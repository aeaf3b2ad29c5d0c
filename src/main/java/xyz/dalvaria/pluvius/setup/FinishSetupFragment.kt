/*
 * Final setup page. On becoming visible it starts the runtime installation through the presenter.
 * It then streams the installation report text into the page. When onInstallCompleted fires,
 * InstallCompletedObserver finishes the page.
 */
package xyz.dalvaria.pluvius.setup

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import xyz.dalvaria.pluvius.R

class FinishSetupFragment : AbsSetupFragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_finish, container, false)
	}
	
	override fun onViewSetVisible() {
		activity.actionButton.text = "Reboot Device"
		
		// Paging stays locked and the screen stays awake while installation runs;
		// InstallCompletedObserver undoes both.
		activity.setPageScrollEnabled(false)
		activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		// Installation starts before the observers are attached, so report values already emitted
		// still reach the page on attach.
		presenter.installRuntime()
		
		// Observers from an earlier visit go first; the new ones get the latest values at once.
		presenter.installationReport.removeObservers(this)
		presenter.onInstallCompleted.removeObservers(this)
		presenter.installationReport.observe(this,
				Observer { report ->
					if (report == null) return@Observer
					requireView().findViewById<TextView>(R.id.report).text = report
				})
		presenter.onInstallCompleted.observe(this, InstallCompletedObserver(this))
	}
}
