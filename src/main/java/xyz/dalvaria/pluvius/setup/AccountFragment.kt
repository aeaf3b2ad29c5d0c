/*
 * Setup page that signs the user in through Firebase Auth UI. It then shows their name, email and
 * photo from the presenter's firebaseLoginData. Tapping the account row relaunches sign-in. When
 * the page becomes visible, it either shows the stored user or starts sign-in and locks paging.
 * Paging is unlocked only when firebaseLoginData emits a user. The sign-in result comes back under
 * SetupPresenter.FIREBASE_REQ, a request code this fragment does not handle itself.
 */
package xyz.dalvaria.pluvius.setup

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseUser
import timber.log.Timber
import xyz.dalvaria.pluvius.R

class AccountFragment : AbsSetupFragment() {
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_account, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		view.findViewById<LinearLayout>(R.id.accountContainer).apply {
			setOnClickListener {
				loginThroughFirebase()
			}
		}
	}
	
	override fun onViewSetVisible() {
		//If the firebase data changes, update the UI
		if (!presenter.firebaseLoginData.hasObservers()) {
			// Registering only when the LiveData has no observers keeps repeat visits from
			// stacking duplicate callbacks.
			presenter.firebaseLoginData.observe(this, Observer { user ->
				displayAccountData(user!!)
				activity.setPageScrollEnabled(true)
			})
		}

		//If there is no user data yet, immediately trigger login process
		val userData = presenter.firebaseLoginData.value
		Timber.d("onViewSetVisible AccountFragment. user = ${userData?.email}")
		// A user with a null or empty email counts as not signed in and sends the flow into
		// sign-in.
		if (userData != null && !userData.email.isNullOrEmpty()) {
			displayAccountData(userData)
		} else {
			loginThroughFirebase()
			// Swiping stays blocked until the observer above receives a user and re-enables it.
			activity.setPageScrollEnabled(false)
		}
	}
	
	private fun displayAccountData(user: FirebaseUser) {
		requireView().findViewById<TextView>(R.id.accountTitle).apply  {
			text = user.displayName
		}

		requireView().findViewById<TextView>(R.id.accountSummary).apply  {
			text = user.email
		}
		
		// Glide is bound to this fragment, so the image load follows the fragment's lifecycle.
		Glide.with(this)
				.load(user.photoUrl)
				.into(requireView().findViewById<ImageView>(R.id.accountPic))
	}
	
	/**
	 * Google is the only sign-in provider offered, under request code [SetupPresenter.FIREBASE_REQ].
	 */
	private fun loginThroughFirebase() {
		val providers = listOf(
				AuthUI.IdpConfig.GoogleBuilder().build())

// Create and launch sign-in intent
		startActivityForResult(
				AuthUI.getInstance()
						.createSignInIntentBuilder()
						.setAvailableProviders(providers)
						.build(),
				SetupPresenter.FIREBASE_REQ)
	}
}
