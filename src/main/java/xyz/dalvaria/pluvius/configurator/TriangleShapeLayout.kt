/*
 * A FrameLayout that paints a filled triangle, in the color from fetchAccentColor, behind its
 * children.
 */
package xyz.dalvaria.pluvius.configurator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout
import xyz.dalvaria.pluvius.util.fetchAccentColor

class TriangleShapeLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    val path by lazy { Path() }
    val paint by lazy { Paint() }
    var color = Color.BLACK

    override fun dispatchDraw(canvas: Canvas) {
        // Halving uses integer division, so width 101 gives 50 and the triangle has corners
        // (50,0), (100,0) and (100,50), a right triangle in the top-right corner.
        path.moveTo(((width / 2).toFloat()), 0f)
        path.lineTo(2 * (width / 2).toFloat(), 0f)
        path.lineTo(2 * (width / 2).toFloat(), (width / 2).toFloat())
        path.lineTo((width / 2).toFloat(), 0f)
        path.close()

        paint.color = context.fetchAccentColor()
        canvas.drawPath(path, paint)
        // Drawing before super puts the children on top of the triangle.
        super.dispatchDraw(canvas)
    }
}
