/*
 * Action-button handler that opens the configurator and closes the setup activity.
 */
package xyz.dalvaria.pluvius.setup

import android.content.Intent
import android.view.View
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity

internal class OpenConfiguratorClickListener(val observer: InstallCompletedObserver) : View.OnClickListener {
	override fun onClick(v: View?) {
		observer.fragment.startActivity(Intent(observer.fragment.activity, ConfiguratorMainActivity::class.java))
		observer.fragment.activity.finish()
	}
}
