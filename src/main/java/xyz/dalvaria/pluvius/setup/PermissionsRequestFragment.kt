/*
 * When the page becomes visible it checks the storage read permission, lets the user page on only
 * if it is granted, and otherwise asks for it; tapping the page asks again. The result callback
 * rechecks the grant instead of reading grantResults.
 */
package xyz.dalvaria.pluvius.setup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import xyz.dalvaria.pluvius.R

/**
 * Asks for the permission that reading the wallpaper needs; paging stays locked until it is
 * granted.
 */
class PermissionsRequestFragment : AbsSetupFragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_permissions, container, false)
	}

	override fun onViewSetVisible() {
		requireView().setOnClickListener { requestWallpaperPermission() }
		activity.setPageScrollEnabled(isGranted())
		if (!isGranted()) requestWallpaperPermission()
	}

	private fun isGranted() =
			activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

	private fun requestWallpaperPermission() =
			requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQ)

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == PERMISSIONS_REQ) {
			activity.setPageScrollEnabled(isGranted())
		}
	}

	companion object {
		/**
		 * Matched in onRequestPermissionsResult so results of other requests leave paging alone.
		 */
		const val PERMISSIONS_REQ = 124
	}
}
