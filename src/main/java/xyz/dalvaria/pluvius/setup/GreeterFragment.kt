package xyz.dalvaria.pluvius.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import xyz.dalvaria.pluvius.R

/**
 * First setup page: a welcome, after which the user may page on.
 */
class GreeterFragment : AbsSetupFragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_greeter, container, false)
	}

	override fun onViewSetVisible() {
		activity.setPageScrollEnabled(true)
	}
}
