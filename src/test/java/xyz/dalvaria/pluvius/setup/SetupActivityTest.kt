/*
 * Walks SetupActivity's seven pages under Robolectric, with downloads served by a MockWebServer
 * started for each test and root, overlays and files read from Shell.Phone. Most tests jump
 * straight to a page with showPage, act on its views through view, then check the Next button's
 * state and what the page stored in App.sp or did on the phone. The finish tests share finish,
 * which picks the application mode and waits for the report text; they then differ only by mode.
 */
package xyz.dalvaria.pluvius.setup

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import eu.chainfire.libsuperuser.Shell
import java.io.File
import java.time.Duration
import me.relex.circleindicator.CircleIndicator
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: SetupActivity
    private val pager get() = activity.findViewById<ViewPager>(R.id.viewPager)
    private val next get() = activity.actionButton

    @Before
    fun setUp() {
        TestHost.setUp()
        server = TestHost.startServer()
        activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Shows page [n] as the Next button does, from the page before it; the pages before that are skipped. */
    private fun showPage(n: Int) {
        // Start one page early so that the click takes the real Next path into page n.
        pager.currentItem = n - 1
        TestHost.waitFor { true }
        // The earlier page may hold Next disabled until its own condition is met; enabling it by
        // hand skips that check.
        next.isEnabled = true
        next.performClick()
        TestHost.waitFor { pager.currentItem == n }
    }

    /**
     * Asks the adapter for the fragment at the pager's current position, so view searches the page
     * that is on screen.
     */
    private fun page() = activity.adapter.instantiateItem(pager, pager.currentItem) as AbsSetupFragment
    private fun <T : android.view.View> view(id: Int) = page().requireView().findViewById<T>(id)

    @Test
    fun nextPagesOnBlendingTheBackgroundAndTheIndicatorFollows() {
        assertTrue(page() is GreeterFragment)
        val indicator = activity.findViewById<CircleIndicator>(R.id.indicator)
        // One dot per page, seven in all, matching the page indexes 0 to 6 used below.
        assertEquals(7, indicator.childCount)
        next.performClick()
        // The pager scrolls as frames are drawn: let the scroll's time pass, then draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pager.computeScroll()
        assertEquals(1, pager.currentItem)
        val background = activity.findViewById<FrameLayout>(R.id.rootContainer).background as ColorDrawable
        // Once the scroll ends the background shows page 1's colour, and the alpha check shows
        // page 1's dot is now the brighter one.
        assertEquals(Color.parseColor("#FF9800"), background.color)
        assertTrue(indicator.getChildAt(1).alpha > indicator.getChildAt(0).alpha)
    }

    @Test
    fun licencePageShowsTheServersTextAndPagesOnOnlyWhileTicked() {
        next.performClick()
        // The licence text comes from the test server; Next stays off until the box is ticked and
        // turns off again when it is cleared.
        TestHost.waitFor { view<TextView>(R.id.licenceText).text.contains("Pluvius licence agreement") }
        assertFalse(next.isEnabled)
        view<CheckBox>(R.id.licenceCheckBox).isChecked = true
        assertTrue(next.isEnabled)
        view<CheckBox>(R.id.licenceCheckBox).isChecked = false
        assertFalse(next.isEnabled)
    }

    @Test
    fun accountPageSignsInAndShowsTheUser() {
        showPage(2)
        // The account page starts the AuthUI sign-in by itself when shown, and Next waits for its
        // result.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.action)
        assertFalse(next.isEnabled)

        FirebaseAuth.getInstance().signIn(FirebaseUser("uid-1", "ada@example.com", "Ada", Uri.EMPTY))
        // A user is signed in before the OK result is delivered, so the page can read the name and
        // email it then shows.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        TestHost.waitFor { next.isEnabled }
        assertEquals("Ada", view<TextView>(R.id.accountTitle).text)
        assertEquals("ada@example.com", view<TextView>(R.id.accountSummary).text)
    }

    @Test
    fun permissionsPagePagesOnOnceTheWallpaperPermissionIsGranted() {
        showPage(3)
        assertTrue(page() is PermissionsRequestFragment)
        assertFalse(next.isEnabled)
        // Only READ_EXTERNAL_STORAGE is asked for; granting it and passing 0, the
        // PERMISSION_GRANTED value, back to the activity enables Next.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(next.isEnabled)
    }

    @Test
    fun modePageSavesSystemOnlyWithRoot() {
        showPage(4)
        assertFalse(view<RadioButton>(R.id.pmModeRadioButton).isEnabled)
        // Without root, choosing system mode shows a toast and neither ticks the button nor saves
        // a mode.
        Shell.Phone.rooted = false
        view<android.view.View>(R.id.systemMode).performClick()
        TestHost.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Root is unavailable! You can't use this mode :(", ShadowToast.getTextOfLatestToast())
        assertFalse(view<RadioButton>(R.id.systemModeRadioButton).isChecked)
        assertEquals(null, App.sp.getString("selectedApplicationMode", null))

        Shell.Phone.rooted = true
        view<android.view.View>(R.id.systemMode).performClick()
        TestHost.waitFor { next.isEnabled }
        assertTrue(view<RadioButton>(R.id.systemModeRadioButton).isChecked)
        assertEquals("APPLICATION_MODE_SYSTEM", App.sp.getString("selectedApplicationMode", null))
    }

    @Test
    fun modePageSavesMagiskOnlyWithTheModule() {
        showPage(4)
        // System mode is saved first, so the failed Magisk choice below can be seen to leave it in
        // place.
        view<android.view.View>(R.id.systemMode).performClick()
        TestHost.waitFor { next.isEnabled }
        view<android.view.View>(R.id.magiskMode).performClick()
        // With no module file on the phone, the Magisk choice shows a dialog and disables Next.
        TestHost.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertFalse(next.isEnabled)
        assertEquals("APPLICATION_MODE_SYSTEM", App.sp.getString("selectedApplicationMode", null))

        // The module file at this path is what lets Magisk mode be saved.
        Shell.Phone.files.add("/system/app/Pluvius/module")
        view<android.view.View>(R.id.magiskMode).performClick()
        TestHost.waitFor { next.isEnabled }
        assertEquals("APPLICATION_MODE_MAGISK", App.sp.getString("selectedApplicationMode", null))
    }

    @Test
    fun substratumRowTogglesTheBoxAndTheChoice() {
        showPage(5)
        // The box starts ticked: the first click clears it along with the presenter's flag, and
        // the second sets the flag back.
        view<android.view.View>(R.id.contentContainer).performClick()
        assertFalse(view<CheckBox>(R.id.substratumCheckBox).isChecked)
        assertFalse(activity.presenter.disableSubstratum)
        view<android.view.View>(R.id.contentContainer).performClick()
        assertTrue(activity.presenter.disableSubstratum)
    }

    /**
     * Saves the given mode unless it is null, adds one substratum overlay on android and one other
     * overlay on settings, opens the finish page and waits until the report contains done.
     */
    private fun finish(mode: String?, done: String = "• Done.") {
        mode?.let { App.sp.edit().putString("selectedApplicationMode", it).commit() }
        Shell.Phone.addOverlay("substratum.theme.android", "android", true)
        Shell.Phone.addOverlay("other.theme.settings", "com.android.settings", true)
        showPage(6)
        TestHost.waitFor { view<TextView>(R.id.report).text.contains(done) }
    }

    @Test
    fun finishPageInstallsTheBlobsAsAppsInPmMode() {
        finish("APPLICATION_MODE_PM")
        // The substratum overlay on android is disabled, while the one on settings stays enabled.
        assertFalse(Shell.Phone.overlays.getValue("substratum.theme.android").enabled)
        assertTrue(Shell.Phone.overlays.getValue("other.theme.settings").enabled)
        val data = App.app.applicationInfo.dataDir
        // The accents blob is unpacked into the app's data folder and its overlays are installed
        // as packages, amber among them.
        assertTrue(File(data, "accents/dalvaria.overlay.accent.green.apk").isFile)
        assertEquals("com.android.systemui", Shell.Phone.overlays.getValue("dalvaria.overlay.systemui.black").target)
        assertTrue(Shell.Phone.overlays.containsKey("dalvaria.overlay.accent.amber"))
        // Takes every recorded request in order; of the blob downloads, only these two are made,
        // accents first.
        assertEquals(listOf("/resources/accentsblob", "/resources/systemuisblob"),
                (1..server.requestCount).map { server.takeRequest().path }.filter { it!!.endsWith("blob") })
        assertTrue(App.sp.getBoolean("isFirstStart", false))
        // A finished PM install sets isFirstStart and turns Next into a reboot button.
        assertEquals("Reboot Device", next.text)
        next.performClick()
        assertTrue(Shell.Phone.rebooted)
    }

    @Test
    fun finishPageCopiesTheBlobsToSystemInSystemMode() {
        finish("APPLICATION_MODE_SYSTEM")
        assertTrue("/system/app/dalvaria.overlay.accent.red.apk" in Shell.Phone.files)
        assertTrue("/system/app/dalvaria.overlay.systemui.dark.apk" in Shell.Phone.files)
        // System mode copies apks into /system/app instead of installing them, so amber is not an
        // installed overlay.
        assertFalse(Shell.Phone.overlays.containsKey("dalvaria.overlay.accent.amber"))
    }

    @Test
    fun finishPageDownloadsAndUnpacksWithoutTheMainThread() {
        App.sp.edit().putString("selectedApplicationMode", "APPLICATION_MODE_SYSTEM").commit()
        activity.presenter.disableSubstratum = false
        // Calls the install directly and polls the data folder in real time, so the accents folder
        // can only appear if downloading and unpacking run off the main thread; the 10 s deadline
        // fails the test rather than letting it hang.
        activity.presenter.installRuntime()
        // The main looper is not run here.
        val accents = File(App.app.applicationInfo.dataDir, "accents")
        val deadline = System.currentTimeMillis() + 10_000
        while (!accents.isDirectory) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
        TestHost.waitFor { activity.presenter.onInstallCompleted.value != null }
    }

    @Test
    fun finishPageStopsWhenADownloadFails() {
        // With the server down the first download fails: the report stops at Can't continue,
        // isFirstStart stays false and nothing is copied.
        server.shutdown()
        finish("APPLICATION_MODE_SYSTEM", "Can't continue")
        assertFalse(view<TextView>(R.id.report).text.contains("Done"))
        assertFalse(App.sp.getBoolean("isFirstStart", false))
        assertTrue(Shell.Phone.commands.none { it.startsWith("cp ") })
    }

    @Test
    fun finishPageInMagiskModeInstallsNothingAndOpensTheConfigurator() {
        activity.presenter.disableSubstratum = false
        finish("APPLICATION_MODE_MAGISK")
        // With disableSubstratum false the substratum overlay stays on, and Magisk mode runs no pm
        // or cp command.
        assertTrue(Shell.Phone.overlays.getValue("substratum.theme.android").enabled)
        assertTrue(Shell.Phone.commands.none { it.startsWith("pm ") || it.startsWith("cp ") })
        assertEquals("OPEN CONFIGURATOR", next.text)
        // In this mode Next opens the configurator and finishes the setup activity.
        next.performClick()
        assertEquals(ConfiguratorMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishPageWithoutAModeCannotContinue() {
        finish(null, "Can't continue")
        // With no mode saved, the finish page cannot continue and isFirstStart stays false.
        assertFalse(App.sp.getBoolean("isFirstStart", false))
    }
}
