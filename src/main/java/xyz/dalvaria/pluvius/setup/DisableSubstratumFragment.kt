/*
 * Setup page with one checkbox option; tapping the row toggles it and stores the choice in the
 * shared presenter. Paging is always allowed here, since the option is optional.
 */
package xyz.dalvaria.pluvius.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import xyz.dalvaria.pluvius.R

class DisableSubstratumFragment : AbsSetupFragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_substratum, container, false)
	}

	override fun onViewSetVisible() {
		activity.setPageScrollEnabled(true)
		
		// The click listener is set on the whole row, not the checkbox alone, and is replaced on
		// each visit.
		requireView().findViewById<LinearLayout>(R.id.contentContainer).setOnClickListener {
			requireView().findViewById<CheckBox>(R.id.substratumCheckBox).apply {
				isChecked = !isChecked
			}
			// The presenter gets the checkbox state read after the toggle, so it always matches
			// what is displayed.
			presenter.disableSubstratum = requireView().findViewById<CheckBox>(R.id.substratumCheckBox).isChecked
		}
	}
}
