/*
 * Holds one configurable feature: name, enabled and paid flags, key, a preview layout with a
 * callback given the view, the item and the selected color (no-op by default), plus its overlays
 * and color options.
 */
package xyz.dalvaria.pluvius.configurator.model

import android.support.annotation.LayoutRes
import android.view.View
import xyz.dalvaria.pluvius.runtime.PluviusOverlay

data class AppFeatureItem(
    var name: String,
    var isEnabled: Boolean = true,
    val isPaidFeature: Boolean = false,
    val key: String = "-1",
    @LayoutRes
    val previewLayout: Int = 0,
    val previewBehavior: (view: View, self: AppFeatureItem, selected: ColorOptionItem) -> Unit = { _, _, _ -> },
    val listOfOverlays: List<PluviusOverlay> = emptyList(),
    val listOfColors: List<ColorOptionItem> = emptyList(),
    val unavailabilityReason: String? = null
)
