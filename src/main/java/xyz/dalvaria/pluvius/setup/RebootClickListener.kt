/*
 * Action-button handler that reboots the device when tapped.
 */
package xyz.dalvaria.pluvius.setup

import android.view.View
import xyz.dalvaria.pluvius.runtime.rebootDevice

internal object RebootClickListener : View.OnClickListener {
	override fun onClick(v: View?) {
		rebootDevice()
	}
}
