/*
 * Token for any line not starting with "[", kept whole as the group name.
 */
package xyz.dalvaria.pluvius.runtime

data class OverlayGroupItem(val group: String) : OverlaySyntaxToken()
