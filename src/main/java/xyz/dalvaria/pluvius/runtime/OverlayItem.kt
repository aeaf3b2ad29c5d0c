package xyz.dalvaria.pluvius.runtime

/**
 * Built per line with the default group; parse() later copies in the real one.
 */
data class OverlayItem(
        /* group the overlay is listed under,
         * DEFAULT_GROUP_NAME when none is known
         */
        val group: String = DEFAULT_GROUP_NAME,

        /* name of the overlay, usually the Android Package Name */
        val name: String,

        /* if enabled or not */
        val isEnabled: Boolean = false) : OverlaySyntaxToken()
