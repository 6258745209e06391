// Stand-in for net.cachapa.expandablelayout.ExpandableLayout, which no registry here serves.
// Written from the app's callers (features/newdealdetails/NewDealDetailsAdapterDelegates.kt), not
// from the library's source.
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

/**
 * A container that shows its content at a fraction of its height, from 0 (collapsed, gone) to 1
 * (expanded). It starts collapsed; toggle animates to the other end and reports every step, with
 * its state, to the expansion update listener.
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    object State {
        const val COLLAPSED = 0
        const val COLLAPSING = 1
        const val EXPANDING = 2
        const val EXPANDED = 3
    }

    fun interface OnExpansionUpdateListener {
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    private companion object {
        private const val DURATION_MS = 300L
    }

    private var listener: OnExpansionUpdateListener? = null
    private var expansion = 0f
    private var state = State.COLLAPSED
    private var animator: ValueAnimator? = null

    init {
        visibility = GONE
    }

    fun setOnExpansionUpdateListener(listener: OnExpansionUpdateListener) {
        this.listener = listener
    }

    /** Expands a collapsed (or collapsing) layout and collapses an expanded (or expanding) one. */
    fun toggle() {
        val expand = state == State.COLLAPSED || state == State.COLLAPSING
        animator?.cancel()
        state = if (expand) State.EXPANDING else State.COLLAPSING
        animator = ValueAnimator.ofFloat(expansion, if (expand) 1f else 0f).apply {
            duration = DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                // The last step settles the state at its end.
                if (it.animatedFraction == 1f) {
                    state = if (expand) State.EXPANDED else State.COLLAPSED
                }
                setExpansion(it.animatedValue as Float)
            }
            start()
        }
    }

    private fun setExpansion(value: Float) {
        expansion = value
        visibility = if (state == State.COLLAPSED) GONE else VISIBLE
        listener?.onExpansionUpdate(value, state)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, Math.round(measuredHeight * expansion))
    }
}
