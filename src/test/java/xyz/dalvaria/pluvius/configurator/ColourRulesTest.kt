/*
 * Checks colour rules: which overlay colour an option resolves to, which theme the settings screen
 * picks for a stored vibrant colour, and how selections are stored per feature.
 */
package xyz.dalvaria.pluvius.configurator

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider
import xyz.dalvaria.pluvius.runtime.PluviusOverlay
import xyz.dalvaria.pluvius.util.fetchAccentColor

@RunWith(RobolectricTestRunner::class)
class ColourRulesTest {
    private fun overlay(name: String, color: String) = PluviusOverlay(name, Color.parseColor(color), "android")

    @Test
    fun actualColourIsTheNearestOverlaysOrItsOwnWithNone() {
        // With no overlays the option keeps its own colour; among blue, red and amber, amber is
        // expected to be nearest to FF8A00.
        val orange = ColorOptionItem("Vibrant", Color.parseColor("#FF8A00"))
        assertEquals(orange.color, orange.getActualColor(emptyList()))
        val overlays = listOf(overlay("blue", "#2196F3"), overlay("red", "#F44336"), overlay("amber", "#FFC107"))
        assertEquals(Color.parseColor("#FFC107"), orange.getActualColor(overlays))
    }

    @Test
    fun themeIsTheOneNearestTheSelectedAccent() {
        fun accentOfThemeFor(color: String): Int {
            // Commits the colour before building the activity, whose theme accent is then read.
            App.sp.edit().putInt("colorVibrant", Color.parseColor(color)).commit()
            return Robolectric.buildActivity(ConfiguratorSettingsActivity::class.java).setup().get().fetchAccentColor()
        }
        assertEquals(App.app.getColor(R.color.amber), accentOfThemeFor("#FFB300"))
        assertEquals(App.app.getColor(R.color.black), accentOfThemeFor("#202020"))
    }

    @Test
    fun selectionIsStoredPerFeature() {
        // Before any setSelected the accent feature reports Vibrant, and the never-set
        // notifications feature reports Light.
        assertEquals("Vibrant", ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.accent").name)
        // Indices are positions in each feature's option list: 2 is Dark Vibrant for accent, 4 is
        // Dynamic Dark for systemui.
        ColorOptionProvider.setSelected("dalvaria.overlay.accent", 2)
        ColorOptionProvider.setSelected("dalvaria.overlay.systemui", 4)
        assertEquals("Dark Vibrant", ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.accent").name)
        assertEquals("Dynamic Dark", ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.systemui").name)
        assertEquals("Light", ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.notifications").name)
        assertEquals(Color.GREEN, ColorOptionProvider.provideColorItems("dalvaria.overlay.accent")[3].color)
        // An unknown feature has no items, and its selected option is a placeholder.
        assertTrue(ColorOptionProvider.provideColorItems("unknown").isEmpty())
        assertEquals("should not happen", ColorOptionProvider.getSelectedColorOption("unknown").name)
    }
}
