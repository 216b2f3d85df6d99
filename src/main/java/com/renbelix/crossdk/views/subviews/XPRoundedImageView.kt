/*
 * An ImageView that clips its drawing to a rounded rectangle with a fixed 15-pixel corner radius.
 * The rectangle is rebuilt in onSizeChanged and used on every draw.
 */
package com.renbelix.crossdk.views.subviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class XPRoundedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    companion object {
        private const val radius = 15.0f
    }

    private val clipPath = Path()
    private lateinit var rect: RectF

    init {
        // Runs before layout, when width and height are 0, so the rectangle stays empty until
        // onSizeChanged supplies the real size.
        initImageHolder(width, height)
    }
    
    private fun initImageHolder(w: Int, h: Int) {
        rect = RectF(
            0.0f,
            0.0f,
            w.toFloat(),
            h.toFloat()
        )
    }

    override fun onDraw(canvas: Canvas) {
        // The path is reset and rebuilt on each draw, and the clip is set before super.onDraw so
        // that the image is drawn inside it.
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        initImageHolder(w, h)
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
