/*
 * Common base for the setup wizard's pages. Each page reaches its hosting SetupActivity and the
 * one SetupPresenter shared by every page. It also runs the page's visible-page hook whenever the
 * page becomes shown.
 */
package xyz.dalvaria.pluvius.setup

import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.view.View

abstract class AbsSetupFragment : Fragment() {
	
	val activity by lazy { context as SetupActivity }
	
	/**
	 * Scoped to the activity, not the fragment, so every page reads and writes the same presenter
	 * state.
	 */
	val presenter by lazy { ViewModelProviders.of(activity).get(SetupPresenter::class.java) }
	
	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		// Both checks are needed because the hint can arrive before the page is resumed. The
		// button is reset to NEXT first, so a page overriding it in onViewSetVisible wins.
		if (isVisibleToUser && isResumed) {
			activity.actionButton.text = "NEXT"
			activity.actionButton.setOnClickListener {
				activity.goToNextPage()
			}
			onViewSetVisible()
		}
	}
	
	abstract fun onViewSetVisible()
	
	/**
	 * The page's view; support-fragment 28 has no requireView() of its own.
	 */
	fun requireView(): View = view!!
}
