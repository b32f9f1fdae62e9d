/*
 * Draws a check or an alert mark inside the largest square that fits centred in the bounds. Every
 * point is placed as a fraction of that square's side, so the mark keeps its shape at any size.
 * Alpha and colour-filter changes go to the one shared paint and request a redraw.
 */
package briravan.pakkit.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Draws a glyph as round-capped strokes in one colour, scaled to the drawable's bounds. */
class GlyphDrawable(private val glyph: Glyph, color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val box = bounds
        // Worked example: bounds of 100 by 60 px give a side of 60. With a centre x of 50, the
        // square starts at left = 50 − 30 = 20, so x(0.5f) is 50.
        val size = minOf(box.width(), box.height()).toFloat()
        // Empty or inverted bounds draw nothing rather than a zero-width stroke.
        if (size <= 0f) return
        val left = box.exactCenterX() - size / 2
        val top = box.exactCenterY() - size / 2
        fun x(f: Float) = left + f * size
        fun y(f: Float) = top + f * size
        // The stroke is 12% of the side, so a 60 px square gets a 7.2 px line. Round caps reach
        // half that width past each end point, which is why the points stay well inside 0..1.
        paint.strokeWidth = size * 0.12f
        when (glyph) {
            Glyph.CHECK -> canvas.drawPath(
                Path().apply {
                    moveTo(x(0.18f), y(0.52f))
                    lineTo(x(0.42f), y(0.75f))
                    lineTo(x(0.84f), y(0.28f))
                },
                paint,
            )
            Glyph.ALERT -> {
                canvas.drawLine(x(0.5f), y(0.16f), x(0.5f), y(0.6f), paint)
                // With round caps, a single point is drawn as a dot whose diameter is the stroke
                // width.
                canvas.drawPoint(x(0.5f), y(0.84f), paint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
