/*
 * Immutable value holding an overlay's package name, colour and group name.
 */
package xyz.dalvaria.pluvius.runtime

data class PluviusOverlay(
		val pkgName: String,
		val color: Int,
		val groupName: String
)
