/*
 * Checks which activity the splash screen starts, depending on the stored isFirstStart flag.
 */
package xyz.dalvaria.pluvius

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity
import xyz.dalvaria.pluvius.setup.SetupActivity

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private fun launchedBySplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Each call builds a fresh splash and reads the first activity it started.
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun opensSetupUntilSetupHasFinished() {
        assertEquals(SetupActivity::class.java.name, launchedBySplash())
        // Storing isFirstStart as true marks setup as done, so the next splash opens the
        // configurator.
        App.sp.edit().putBoolean("isFirstStart", true).commit()
        assertEquals(ConfiguratorMainActivity::class.java.name, launchedBySplash())
    }
}
