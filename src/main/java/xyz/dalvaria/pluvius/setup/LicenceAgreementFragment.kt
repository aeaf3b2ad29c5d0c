/*
 * Setup page showing a licence agreement downloaded through NetworkManager. The text is rendered
 * from HTML. The wizard may only advance while the licence checkbox is ticked.
 */
package xyz.dalvaria.pluvius.setup

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import okhttp3.ResponseBody
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.net.NetworkManager
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain

class LicenceAgreementFragment : AbsSetupFragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_licence, container, false)
	}
	
	@Suppress("DEPRECATION")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		// Paging follows the checkbox state on every change, so unticking it locks the page again.
		requireView().findViewById<CheckBox>(R.id.licenceCheckBox).setOnCheckedChangeListener { _, _ ->
			activity.setPageScrollEnabled(requireView().findViewById<CheckBox>(R.id.licenceCheckBox).isChecked)
		}
		
		//Show the licence agreement text
		val networkManager = NetworkManager()
		// The download runs in the background and the result is applied on the main thread, since
		// it touches views.
		networkManager.downloadLicenceAgreement().subscribeOnBackgroundObserveOnMain { response: ResponseBody?, _ ->
			val text = Html.fromHtml(response!!.string())
			requireView().findViewById<TextView>(R.id.licenceText).text = text
		}
	}
	/**
	 * The page is re-checked on each visit, because another page may have changed the paging
	 * state.
	 */
	override fun onViewSetVisible() {
		activity.setPageScrollEnabled(requireView().findViewById<CheckBox>(R.id.licenceCheckBox).isChecked)
	}
}
