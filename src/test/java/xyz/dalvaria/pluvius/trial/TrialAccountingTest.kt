/*
 * Checks how the trial length is counted from the account's creation date, which is kept in
 * FirebaseDatabase under accounts/<uid> and cached in App.sp, and what ConfiguratorMainActivity
 * and its presenter do with it. setUp sets isFirstStart and signs in a user whose uid is new for
 * each test, so records written by one test are not read by another.
 */
package xyz.dalvaria.pluvius.trial

import android.net.Uri
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity
import xyz.dalvaria.pluvius.configurator.ConfiguratorPresenter
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider

@RunWith(RobolectricTestRunner::class)
class TrialAccountingTest {
    /**
     * One day, 86,400,000 ms.
     */
    private val day = 24L * 60 * 60 * 1000
    private var uid = ""

    @Before
    fun setUp() {
        TestHost.setUp()
        App.sp.edit().putBoolean("isFirstStart", true).commit()
        uid = "uid-" + System.nanoTime()
        FirebaseAuth.getInstance().signIn(FirebaseUser(uid, "ada@example.com", "Ada", Uri.EMPTY))
    }

    /** The server keeps the account's creation date under accounts/<uid>. */
    private fun accountCreated(daysAgo: Long, extraMillis: Long = 0): Long {
        // extraMillis pushes the date further back within a day, to show how a partial day is
        // counted.
        val created = Date().time - daysAgo * day - extraMillis
        FirebaseDatabase.getInstance().reference.child("accounts").child(uid).setValue(AccountInfo(created))
        return created
    }

    private fun launch() = Robolectric.buildActivity(ConfiguratorMainActivity::class.java).setup().get()

    @Test
    fun daysLeftAreFourteenLessTheWholeDaysSinceTheAccountWasCreated() {
        // 3 days 23 hours ago counts as 3 whole days, so 14 − 3 = 11 are left; the partial day is
        // dropped, not rounded up.
        val created = accountCreated(3, extraMillis = 23 * 60 * 60 * 1000)
        val activity = launch()
        TestHost.waitFor { activity.presenter.trialData.value != null && activity.presenter.isPro.value != null }
        assertEquals(11, activity.presenter.trialData.value)
        assertEquals("11 days left", activity.findViewById<Button>(R.id.upgradeButton).text)
        // The server's date is copied into App.sp, and loadAccountData reads back the same value.
        assertEquals(created, App.sp.getLong("KEY_ACCOUNT_CREATED_TIMESTAMP", 0))

        var loaded: AccountInfo? = null
        AccountInfoChecker.loadAccountData { loaded = it }
        TestHost.waitFor { loaded != null }
        assertEquals(created, loaded!!.creationDate)
    }

    @Test
    fun aNewAccountsFirstSignInStartsTheTrialAndSigningInAgainKeepsIt() {
        val activity = launch()
        TestHost.waitFor { activity.presenter.trialData.value != null }
        // With no record, the first sign-in starts a full 14-day trial and stores its date.
        assertEquals(14, activity.presenter.trialData.value)
        val created = App.sp.getLong("KEY_ACCOUNT_CREATED_TIMESTAMP", 0)
        assertTrue(created > 0)

        // Signing out and in again must not write a new date: the loaded record still holds the
        // first one.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signIn(FirebaseUser(uid, "ada@example.com", "Ada", Uri.EMPTY))
        var loaded: AccountInfo? = null
        AccountInfoChecker.loadAccountData { loaded = it }
        TestHost.waitFor { loaded != null }
        assertEquals(created, loaded!!.creationDate)
    }

    @Test
    fun anExpiredTrialWithoutPurchaseTurnsTheFeaturesOffAndOpensTheTrialScreen() {
        AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", true)
        // Exactly 14 days leaves none: the activity finishes, opens TrialExpiredActivity, turns
        // the accent feature off and sends the wipe broadcast.
        accountCreated(14)
        val activity = launch()
        TestHost.waitFor { activity.isFinishing }
        assertEquals(TrialExpiredActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent"))
        assertEquals("dalvaria.pluvius.wipe", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().action)
    }

    @Test
    fun withNobodySignedInNothingIsCounted() {
        // The record exists, but with nobody signed in the presenter never counts days and
        // trialData stays null.
        FirebaseAuth.getInstance().signOut()
        accountCreated(20)
        val presenter = ConfiguratorPresenter()
        TestHost.waitFor { true }
        assertNull(presenter.trialData.value)
    }
}
