/*
 * Checks OverlayParser.parse: a bare line opens a group, each bracketed line becomes an overlay of
 * the nearest group above it, and two malformed inputs must throw.
 */
package xyz.dalvaria.pluvius.runtime

import org.junit.Assert.assertEquals
import org.junit.Test

class OverlayParserTest {
    @Test
    fun eachOverlayTakesTheGroupAboveItAcrossBlankLines() {
        // Only a lowercase x marks an overlay enabled here, so "[X] s.two" is expected to parse as
        // disabled; blank lines don't end a group.
        val parsed = OverlayParser.parse(listOf("android", "[x] a.one", "", "[ ] a.two", "", "com.android.systemui", "[ ] s.one", "[X] s.two"))
        assertEquals(listOf(
                OverlayItem("android", "a.one", true),
                OverlayItem("android", "a.two", false),
                OverlayItem("com.android.systemui", "s.one", false),
                OverlayItem("com.android.systemui", "s.two", false)), parsed)
    }

    @Test(expected = ClassCastException::class)
    fun aGroupWithoutOverlaysCannotBeParsed() {
        OverlayParser.parse(listOf("android", "[x] a.one", "com.android.settings"))
    }

    @Test(expected = NoSuchElementException::class)
    fun anOverlayBeforeAnyGroupCannotBeParsed() {
        OverlayParser.parse(listOf("[x] a.one"))
    }
}
