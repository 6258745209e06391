/*
 * Appends inline images and gray rounded labels to a SpannableStringBuilder and returns the same
 * builder so that calls can be chained. Each image function appends a fixed placeholder text and
 * covers exactly that text with a vertically centered ImageSpan, so the image is drawn in place of
 * the placeholder. The label function covers the appended text with a
 * RoundedCornersBackgroundSpan.
 */
package android.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import android.text.style.RoundedCornersBackgroundSpan

import com.prilelin.client.common.R

fun SpannableStringBuilder.appendBitmap(context: Context, bitmap: Bitmap): SpannableStringBuilder {
    val drawableSpan = ImageSpan(context, bitmap, ImageSpan.ALIGN_CENTER)
    // The start is read before appending, so the span covers only the newly added characters.
    // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it, while text added at its
    // end stays outside.
    val start = length
    append(IMAGE_SPAN_TEXT)
    setSpan(drawableSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableStringBuilder.appendDrawable(drawable: Drawable, width: Int = drawable.intrinsicWidth, height: Int = drawable.intrinsicHeight): SpannableStringBuilder {
    // Bounds are set before the span is built because ImageSpan draws the drawable at its bounds.
    // By default these are the drawable's intrinsic size.
    drawable.setBounds(0, 0, width, height)
    val drawableSpan = ImageSpan(drawable, ImageSpan.ALIGN_CENTER)
    val start = length
    append(IMAGE_SPAN_TEXT)
    setSpan(drawableSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableStringBuilder.appendDrawable(context: Context, resourceId: Int): SpannableStringBuilder {
    val drawableSpan = ImageSpan(context, resourceId, ImageSpan.ALIGN_CENTER)
    val start = length
    append(IMAGE_SPAN_TEXT)
    setSpan(drawableSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

inline fun SpannableStringBuilder.appendLabel(context: Context, text: String): SpannableStringBuilder {
    // Colors and sizes come from the label resources and are read again on every call.
    val background = RoundedCornersBackgroundSpan(
        bgColor = context.resources.getColor(R.color.background_label_gray),
        textColor = context.resources.getColor(R.color.cpv_text),
        textSize = context.resources.getDimension(R.dimen.change_log_label_font_size),
        height = context.resources.getDimension(R.dimen.change_log_label_height),
        cornerRadius = context.resources.getDimension(R.dimen.change_log_label_corner_radius)
    )
    val start = length
    append(text)
    setSpan(background, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

private const val IMAGE_SPAN_TEXT = "<img/>"
