/*
 * Runs the overlay shell helpers under Robolectric against Shell.Phone, whose overlays, files,
 * commands and flags each test sets up and then reads back. setUp adds two enabled overlays, one
 * on android and one on com.android.systemui. Each helper is awaited before its effect on that
 * state is checked.
 */
package xyz.dalvaria.pluvius.runtime

import eu.chainfire.libsuperuser.Shell
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.TestHost
import xyz.dalvaria.pluvius.TestHost.await

@RunWith(RobolectricTestRunner::class)
class OverlayShellCommandsTest {
    private val phone = Shell.Phone.overlays

    @Before
    fun setUp() {
        TestHost.setUp()
        Shell.Phone.addOverlay("it's.theme", "android", true)
        Shell.Phone.addOverlay("substratum.systemui", "com.android.systemui", true)
    }

    /**
     * Creates the folder under the app's data directory and writes one <package>.apk per name,
     * each holding the line that names com.android.systemui as target, then returns the folder's
     * path for the folder-based helpers.
     */
    private fun apks(folder: String, vararg packages: String): String {
        val dir = File(App.app.applicationInfo.dataDir, folder).apply { mkdirs() }
        packages.forEach { File(dir, "$it.apk").writeText("target=com.android.systemui\n") }
        return dir.path
    }

    @Test
    fun listsTheOverlaysAndTellsRoot() {
        assertTrue(isSU().await())
        Shell.Phone.rooted = false
        assertFalse(isSU().await())
        val list = getOverlayList().await()
        // Six overlays in all, counting the two added in setUp; list[3] depends on the order the
        // list comes back in.
        assertEquals(6, list.size)
        assertEquals(OverlayItem("android", "it's.theme", true), list.first { it.name == "it's.theme" })
        assertEquals(OverlayItem("com.android.systemui", "dalvaria.overlay.systemui.dark", false), list[3])
    }

    @Test
    fun enablesAndDisablesOverlays() {
        assertEquals(emptyList<String>(), enableOverlay("dalvaria.overlay.accent.red").await())
        assertTrue(phone.getValue("dalvaria.overlay.accent.red").enabled)
        assertEquals(listOf("Error: no overlay package nothing.here"), disableOverlay("nothing.here").await())
        disableOverlay("it's.theme").await()
        assertFalse(phone.getValue("it's.theme").enabled)
        // The apostrophe in the name is written as '\'' inside single quotes, so the shell gets
        // the whole name as one argument.
        assertEquals("cmd overlay disable 'it'\\''s.theme'", Shell.Phone.commands.last())
    }

    @Test
    fun enableExclusiveLeavesOnlyTheOverlayEnabledInItsGroup() {
        enableExclusive(OverlayItem("android", "dalvaria.overlay.accent.blue")).await()
        // it's.theme, in the same android group, is switched off, while the systemui overlay is
        // left alone; the expected order follows the map's iteration order.
        assertEquals(listOf("dalvaria.overlay.accent.blue", "substratum.systemui"), phone.filter { it.value.enabled }.keys.toList())
    }

    @Test
    fun disablesOverlaysByGroupAndByName() {
        disableAllOverlaysForGroup("com.android.systemui").await()
        assertFalse(phone.getValue("substratum.systemui").enabled)
        assertTrue(phone.getValue("it's.theme").enabled)
        disableAllOverlays(listOf("it's.theme")).await()
        assertTrue(phone.values.none { it.enabled })
    }

    @Test
    fun installsAndUninstallsOverlayApks() {
        assertEquals(listOf("Success", "Success"), installOverlaysApksFromFolder(apks("systemui", "a.one", "a.two")).await())
        assertEquals("com.android.systemui", phone.getValue("a.two").target)
        // The apk is placed in the accents folder before installOverlayApk, which is given only a
        // package name.
        apks("accents", "a.three")
        assertEquals(listOf("Success"), installOverlayApk("a.three").await())
        assertEquals(listOf("Success"), uninstallOverlayApk("a.three").await())
        // Results come back one per package, in order; a.four was never installed, so its line is
        // the failure.
        assertEquals(listOf("Success", "Failure [DELETE_FAILED_INTERNAL_ERROR]"), uninstallOverlays(listOf("a.one", "a.four")).await())
        assertEquals(setOf("a.two"), phone.keys.filter { it.startsWith("a.") }.toSet())
    }

    @Test
    fun copiesToSystemRemovesAndRebootsTheSystem() {
        copyToSystemApp(apks("accents", "dalvaria.overlay.accent.x")).await()
        Shell.Phone.files.add("/system/app/Pluvius/module")
        assertTrue(isMagiskModuleActive().await())
        assertTrue("/system/app/dalvaria.overlay.accent.x.apk" in Shell.Phone.files)
        removePluviusFromSystem().await()
        // Only the copied apk is removed; the module marker stays until it is cleared by hand,
        // which is what turns isMagiskModuleActive false.
        assertEquals(setOf("/system/app/Pluvius/module"), Shell.Phone.files)
        Shell.Phone.files.clear()
        assertFalse(isMagiskModuleActive().await())
        rebootDevice()
        assertTrue(Shell.Phone.rebooted)
    }
}
