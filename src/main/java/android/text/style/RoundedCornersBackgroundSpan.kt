/*
 * Draws a span of text as a label, with a rounded rectangle of one color behind text in another
 * color and size. getSize measures the text at the span's own textSize, and draw reuses that width
 * for the rectangle, which runs from the line's top to its bottom.
 */
package android.text.style

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint

import kotlin.math.roundToInt

class RoundedCornersBackgroundSpan(
    private val bgColor: Int = Color.GRAY,
    private val textColor: Int = Color.BLACK,
    private val textSize: Float = 10f,
    private val height: Float = 20f,
    private val cornerRadius: Float = 5f
) : ReplacementSpan() {
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // A copy of the paint is measured, so the caller's paint is left unchanged. fm is not
        // modified, so the line keeps the height set by the surrounding text.
        val textPaint = TextPaint(paint)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = textSize
        return textPaint.measureText(text, start, end).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val b = bottom.toFloat()
        val rect = RectF(x, top.toFloat(), x + getSize(paint, text, start, end, null), b)

        paint.color = bgColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        paint.color = textColor
        paint.textSize = textSize
        // The baseline is (top + bottom + textSize) / 2. For example, top 0, bottom 40 and textSize 10 give 25.
        canvas.drawText(text, start, end, x, (top + b + textSize) / 2, paint)
    }

}
