/*
 * Turns web and email addresses in a TextView's text into tappable links, and can send taps on
 * email links to a callback instead of the default link handling.
 */
package android.widget

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View

import android.text.method.LinkMovementMethod
import androidx.core.text.util.LinkifyCompat

fun TextView.linkifyText(onEmailClick: ((String) -> Unit)?) {
    val spannableString = SpannableString(text)
    LinkifyCompat.addLinks(spannableString, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
    // Each span's range is read before the span is removed, so the replacement covers the same
    // characters.
    spannableString.getSpans(0, spannableString.length, URLSpan::class.java).forEach {
        val start = spannableString.getSpanStart(it)
        val end = spannableString.getSpanEnd(it)
        val url = it.url
        // Without a callback, every link, email included, stays a plain URLSpan with its default
        // click behaviour.
        if (url.startsWith("mailto:") && onEmailClick != null) {
            val address = url.removePrefix("mailto:")
            spannableString.removeSpan(it)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onEmailClick(address)
                }

                override fun updateDrawState(drawState: TextPaint) {
                    super.updateDrawState(drawState)
                    drawState.isUnderlineText = true
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // The movement method is what delivers taps to the clickable spans; without it the links are
    // drawn but do nothing.
    text = spannableString
    movementMethod = LinkMovementMethod.getInstance()
}
