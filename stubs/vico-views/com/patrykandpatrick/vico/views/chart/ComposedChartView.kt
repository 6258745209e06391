// Stand-in for vico 1.x views' ComposedChartView (com.patrykandpatrick.vico.views.chart), which no
// registry here serves at a 1.x version. Written from the app's callers
// (features/webformdetails: WebformDetailsView, ReportChartConfigurer), not from the library's
// source. The served vico core 1.13.1 holds the model, the axes and their formatters.
package com.patrykandpatrick.vico.views.chart

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.patrykandpatrick.vico.core.axis.Axis
import com.patrykandpatrick.vico.core.axis.AxisPosition
import com.patrykandpatrick.vico.core.axis.AxisRenderer
import com.patrykandpatrick.vico.core.chart.composed.ComposedChartEntryModel
import com.patrykandpatrick.vico.core.chart.values.ChartValues
import com.patrykandpatrick.vico.core.component.shape.DashedShape
import com.patrykandpatrick.vico.core.component.shape.LineComponent
import com.patrykandpatrick.vico.core.component.text.TextComponent
import com.patrykandpatrick.vico.core.entry.ChartEntry
import com.patrykandpatrick.vico.core.entry.ChartEntryModel
import com.patrykandpatrick.vico.core.entry.ChartModelProducer
import com.patrykandpatrick.vico.core.scroll.InitialScroll
import com.patrykandpatrick.vico.views.scroll.ChartScrollSpec
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the producer's composed model: the first layer as columns, every further layer as a line
 * through its points, with the start axis (labels and guidelines) on the left and the bottom axis
 * (line and labels) below. Each x value gets a slot of at least MIN_SLOT_DP; when the slots don't
 * fit, the chart scrolls sideways if the scroll spec allows it.
 */
class ComposedChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private companion object {
        private const val MIN_SLOT_DP = 32f
        private const val Y_LABEL_COUNT = 5
        private const val INITIAL_ANIMATION_MS = 500L
    }

    var chartScrollSpec: ChartScrollSpec = ChartScrollSpec()
        set(value) {
            field = value
            scrollToInitial = true
            invalidate()
        }

    /**
     * The model is read afresh on each draw, but only setting this property invalidates the view,
     * so entries the producer changes afterwards appear only at the next redraw; the library's
     * view registers for the producer's updates and redraws on each one.
     */
    var entryProducer: ChartModelProducer<ComposedChartEntryModel<ChartEntryModel>>? = null
        set(value) {
            field = value
            scrollToInitial = true
            if (runInitialAnimation && !animatedOnce && value?.getModel() != null) {
                animatedOnce = true
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = INITIAL_ANIMATION_MS
                    addUpdateListener {
                        progress = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
            invalidate()
        }

    var startAxis: AxisRenderer<AxisPosition.Vertical.Start>? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Only a start and a bottom axis exist in this stub; the library's view also takes a top axis,
     * an end axis and a marker.
     */
    var bottomAxis: AxisRenderer<AxisPosition.Horizontal.Bottom>? = null
        set(value) {
            field = value
            invalidate()
        }

    private var runInitialAnimation = true
    private var animatedOnce = false
    private var progress = 1f

    private var scrollOffset = 0f
    private var maxScrollOffset = 0f
    private var scrollToInitial = true
    private var lastTouchX = 0f

    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity

    private val accentColor: Int = TypedValue().let { value ->
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data
        else Color.rgb(0x3F, 0x51, 0xB5)
    }

    private val columnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Whether the chart grows in from the axis the first time it gets a model. */
    fun setRunInitialAnimation(runInitialAnimation: Boolean) {
        this.runInitialAnimation = runInitialAnimation
        if (!runInitialAnimation) progress = 1f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = resolveSize((200 * density).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val model = entryProducer?.getModel() ?: return
        val layers = model.composedEntryCollections
        val entries = layers.flatMap { layer -> layer.entries.flatten() }
        if (entries.isEmpty()) return

        val minX = entries.minOf { it.x }
        val maxX = entries.maxOf { it.x }
        val minY = min(0f, entries.minOf { it.y })
        val maxY = max(ceil(entries.maxOf { it.y }), minY + 1f)
        val values = Values(minX, maxX, minY, maxY, model)

        // A renderer that is not an Axis draws nothing here, and an Axis is drawn from its fields
        // (label, guideline, axis line, value formatter) rather than through its own drawing code;
        // the library's view has each axis renderer draw itself.
        val vertical = startAxis as? Axis<AxisPosition.Vertical.Start>
        val horizontal = bottomAxis as? Axis<AxisPosition.Horizontal.Bottom>

        // Start axis labels, evenly spread from minY to maxY.
        val yLabels = (0 until Y_LABEL_COUNT).map { i ->
            val value = minY + (maxY - minY) * i / (Y_LABEL_COUNT - 1)
            value to (vertical?.valueFormatter?.formatValue(value, values) ?: value.toInt().toString())
        }
        val yLabelComponent = vertical?.label
        applyText(yLabelComponent)
        val yLabelWidth = if (vertical != null) {
            yLabels.maxOf { labelPaint.measureText(it.second.toString()) } + horizontalMarginPx(yLabelComponent)
        } else 0f

        val xLabelComponent = horizontal?.label
        val xLabelHeight = if (horizontal != null) {
            applyText(xLabelComponent)
            labelPaint.fontSpacing + verticalMarginPx(xLabelComponent)
        } else 0f

        val left = paddingLeft + yLabelWidth
        val top = paddingTop + labelPaint.fontSpacing / 2
        val right = (width - paddingRight).toFloat()
        val bottom = height - paddingBottom - xLabelHeight
        if (right <= left || bottom <= top) return

        val slotCount = ((maxX - minX) / values.xStep).toInt() + 1
        val slotWidth = max((right - left) / slotCount, MIN_SLOT_DP * density)
        maxScrollOffset = if (chartScrollSpec.isScrollEnabled) max(0f, slotWidth * slotCount - (right - left)) else 0f
        if (scrollToInitial) {
            scrollToInitial = false
            scrollOffset = if (chartScrollSpec.initialScroll == InitialScroll.End) maxScrollOffset else 0f
        }
        scrollOffset = scrollOffset.coerceIn(0f, maxScrollOffset)

        fun xOf(x: Float) = left - scrollOffset + ((x - minX) / values.xStep + 0.5f) * slotWidth
        fun yOf(y: Float) = bottom - (y - minY) / (maxY - minY) * (bottom - top) * progress

        // Guidelines and start axis labels.
        yLabels.forEach { (value, label) ->
            val y = bottom - (value - minY) / (maxY - minY) * (bottom - top)
            vertical?.guideline?.let { guideline ->
                applyRule(guideline)
                canvas.drawLine(left, y, right, y, rulePaint)
            }
            if (vertical != null) {
                applyText(yLabelComponent)
                labelPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(label.toString(), left - dp(yLabelComponent?.margins?.endDp), y - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint)
            }
        }

        canvas.save()
        canvas.clipRect(left, 0f, right, height.toFloat())

        // The first layer as columns, the others as lines.
        layers.forEachIndexed { index, layer ->
            layer.entries.forEach { series ->
                if (index == 0) {
                    // The colours come only from the theme's accent, with columns at alpha 0x99,
                    // because this stub has no chart property; the library's view draws with the
                    // chart set on it, whose column and line components carry their own colours
                    // and widths.
                    columnPaint.color = accentColor
                    columnPaint.alpha = 0x99
                    series.forEach { entry ->
                        val x = xOf(entry.x)
                        canvas.drawRect(x - slotWidth * 0.3f, yOf(max(entry.y, minY)), x + slotWidth * 0.3f, yOf(minY), columnPaint)
                    }
                } else {
                    linePaint.color = accentColor
                    val path = Path()
                    series.sortedBy(ChartEntry::x).forEachIndexed { i, entry ->
                        if (i == 0) path.moveTo(xOf(entry.x), yOf(entry.y)) else path.lineTo(xOf(entry.x), yOf(entry.y))
                    }
                    canvas.drawPath(path, linePaint)
                }
            }
        }

        // Bottom axis line and labels; a label that would overlap the previous one is left out.
        if (horizontal != null) {
            horizontal.axisLine?.let { axisLine ->
                applyRule(axisLine)
                canvas.drawLine(left, bottom, right, bottom, rulePaint)
            }
            applyText(xLabelComponent)
            labelPaint.textAlign = Paint.Align.CENTER
            var lastLabelEnd = Float.NEGATIVE_INFINITY
            var x = minX
            while (x <= maxX) {
                val label = (horizontal.valueFormatter?.formatValue(x, values) ?: x.toString()).toString()
                val center = xOf(x)
                val halfWidth = labelPaint.measureText(label) / 2
                if (center - halfWidth > lastLabelEnd) {
                    canvas.drawText(label, center, bottom + dp(xLabelComponent?.margins?.topDp) - labelPaint.ascent(), labelPaint)
                    lastLabelEnd = center + halfWidth
                }
                x += values.xStep
            }
        }
        canvas.restore()
    }

    /**
     * Scrolling here only follows a dragging finger, with no fling and no zoom; the library's view
     * offers both.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (maxScrollOffset <= 0f) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                scrollOffset = (scrollOffset + lastTouchX - event.x).coerceIn(0f, maxScrollOffset)
                lastTouchX = event.x
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    private fun applyText(component: TextComponent?) {
        labelPaint.color = component?.color ?: Color.DKGRAY
        labelPaint.textSize = (component?.textSizeSp ?: 12f) * scaledDensity
        labelPaint.typeface = component?.typeface
    }

    private fun applyRule(component: LineComponent) {
        rulePaint.color = component.color
        rulePaint.strokeWidth = max(component.thicknessDp, component.strokeWidthDp) * density
        rulePaint.pathEffect = (component.shape as? DashedShape)?.let { shape ->
            DashPathEffect(floatArrayOf(shape.dashLengthDp * density, shape.gapLengthDp * density), 0f)
        }
    }

    private fun horizontalMarginPx(component: TextComponent?): Float =
        dp(component?.margins?.startDp) + dp(component?.margins?.endDp)

    private fun verticalMarginPx(component: TextComponent?): Float =
        dp(component?.margins?.topDp) + dp(component?.margins?.bottomDp)

    private fun dp(value: Float?): Float = (value ?: 0f) * density

    /** The chart's ranges as the axis value formatters get them. */
    private class Values(
        override val minX: Float,
        override val maxX: Float,
        override val minY: Float,
        override val maxY: Float,
        override val chartEntryModel: ChartEntryModel
    ) : ChartValues {
        override val xStep: Float = chartEntryModel.xGcd.takeIf { it > 0f } ?: 1f
    }
}
