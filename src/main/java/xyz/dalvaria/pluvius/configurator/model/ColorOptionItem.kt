/*
 * Describes one selectable color option and resolves it to an overlay color, using colorDiff
 * against each overlay to pick the lowest-scoring one.
 */
package xyz.dalvaria.pluvius.configurator.model

import android.graphics.Color
import xyz.dalvaria.pluvius.runtime.PluviusOverlay
import xyz.dalvaria.pluvius.util.colorDiff

data class ColorOptionItem(val name: String,
                           var color: Int,
                           val type: String = "-1",
                           var isSelected: Boolean = false,
                           val isCustomColor: Boolean = false) {

    // Returns the color of the overlay closest to this color, or this color if there are no overlays
    fun getActualColor(overlaysList: List<PluviusOverlay>): Int =
            if (overlaysList.isEmpty()) {
                color
            } else {
                // Pairs each overlay with its colorDiff against this option's color; sortedBy is
                // stable, so among equal diffs the overlay earliest in the list wins.
                overlaysList.map {
                    val overlayColor = Color.valueOf(it.color)
                    val optionColor = Color.valueOf(color)
                    Pair(colorDiff(overlayColor, optionColor), it)
                }.sortedBy {
                    it.first
                }.first().second.color
            }
}
