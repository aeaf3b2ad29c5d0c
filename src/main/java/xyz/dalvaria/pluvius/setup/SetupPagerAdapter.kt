/*
 * Maps pager positions to setup steps: positions 1 to 6 each get their own fragment, and position
 * 0 or any other value falls back to GreeterFragment, for seven pages in all.
 */
package xyz.dalvaria.pluvius.setup

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class SetupPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): AbsSetupFragment {
        val fragment: AbsSetupFragment = when (position) {
            1 -> LicenceAgreementFragment()
            2 -> AccountFragment()
            3 -> PermissionsRequestFragment()
            4 -> ModeSelectFragment()
            5 -> DisableSubstratumFragment()
            6 -> FinishSetupFragment()
            else -> GreeterFragment()
        }
        return fragment
    }

    override fun getCount() = 7

}
