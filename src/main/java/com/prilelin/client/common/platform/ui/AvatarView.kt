package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.getAvatarColor
import kotlinx.isDefaultAvatar

/**
 * A person's or company's picture: the photo at the given URL, or, without a photo (or while it
 * loads, or when it fails), the initials of the name on a colour picked from the name.
 * Sizes are in dp (corner radius) and sp (initials).
 */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    /**
     * Shows the photo at [avatarUrl], or the initials of [name] when there is no photo. When both
     * are empty the view takes [visibilityIfEmpty].
     */
    fun setAvatar(
        avatarUrl: String?,
        name: String,
        textSize: Int = DEFAULT_TEXT_SIZE,
        cornerRadius: Int = DEFAULT_CORNER_RADIUS,
        visibilityIfEmpty: Int = View.VISIBLE
    ) {
        visibility = if (avatarUrl.isNullOrEmpty() && name.isBlank()) visibilityIfEmpty else View.VISIBLE

        val radius = (cornerRadius * resources.displayMetrics.density).toInt()
        val initials = InitialsDrawable(
            initials = getInitials(name),
            backgroundColor = name.getAvatarColor(context),
            textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), resources.displayMetrics),
            cornerRadiusPx = radius.toFloat()
        )

        if (avatarUrl.isNullOrEmpty() || avatarUrl.isDefaultAvatar()) {
            Glide.with(this).clear(this)
            setImageDrawable(initials)
        } else {
            Glide.with(this)
                .load(avatarUrl)
                .transform(CenterCrop(), RoundedCorners(radius.coerceAtLeast(1)))
                .placeholder(initials)
                .error(initials)
                .into(this)
        }
    }

    /**
     * Shows [drawable] as it is, in place of a photo or initials.
     */
    fun setDrawable(drawable: Drawable?) {
        Glide.with(this).clear(this)
        visibility = View.VISIBLE
        setImageDrawable(drawable)
    }

    /**
     * The initials drawn when there is no photo: a rounded square of one colour with the letters
     * centred on it. It takes the size of the view.
     */
    private class InitialsDrawable(
        private val initials: String,
        backgroundColor: Int,
        textSizePx: Float,
        private val cornerRadiusPx: Float
    ) : Drawable() {

        private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_COLOR
            textSize = textSizePx
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        private val rect = RectF()

        override fun draw(canvas: Canvas) {
            rect.set(bounds)
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, backgroundPaint)
            val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(initials, rect.centerX(), baseline, textPaint)
        }

        override fun setAlpha(alpha: Int) {
            backgroundPaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            backgroundPaint.colorFilter = colorFilter
            textPaint.colorFilter = colorFilter
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        private const val DEFAULT_TEXT_SIZE = 14
        private const val DEFAULT_CORNER_RADIUS = 8
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()

        /**
         * The first letters of the first two words, upper case: "Ann Lee Smith" gives "AL".
         */
        fun getInitials(name: String): String =
            name.trim()
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .take(2)
                .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
                .joinToString("") { it.uppercase() }
    }
}
