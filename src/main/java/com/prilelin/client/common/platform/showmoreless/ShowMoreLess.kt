/*
 * Shortens a TextView's text to a line or character limit, adds a clickable "more" label, and on
 * click swaps in the whole text with a "less" label. addShowMoreLess runs collapse, either at once
 * or after layout. collapse and expand each rebuild the text and attach a label whose click calls
 * the other, with fullText carried in the closures. cutPosition decides where to cut, linkified
 * optionally adds link spans, and appendLabel makes a label clickable. Builder gathers the
 * options.
 */
package com.prilelin.client.common.platform.showmoreless

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

/**
 * Cuts a long text in a TextView to its first lines (or characters) and adds a "show more" label
 * that opens the whole text; the opened text ends with a "show less" label that cuts it again.
 */
class ShowMoreLess private constructor(
    private val textLength: Int,
    private val textLengthType: Int,
    private val moreLabel: String,
    private val lessLabel: String,
    private val moreLabelColor: Int,
    private val lessLabelColor: Int,
    private val labelBold: Boolean,
    private val linkify: Boolean
) {

    /**
     * Shows [text] in [textView], cut when it is longer than the limit. With
     * [alwaysShowExpandOption] the "show more" label is added even to a text that fits.
     */
    fun addShowMoreLess(textView: TextView, text: CharSequence, alwaysShowExpandOption: Boolean) {
        val fullText = text.toString()
        // Only character mode with an existing layout runs at once. Line mode, or a view not yet
        // laid out, shows the full text first and posts collapse so the layout reflects that text.
        if (textLengthType == TYPE_CHARACTER && textView.layout != null) {
            collapse(textView, fullText, alwaysShowExpandOption)
        } else {
            // The lines are known only once the view is laid out.
            textView.text = fullText
            textView.post { collapse(textView, fullText, alwaysShowExpandOption) }
        }
    }

    private fun collapse(textView: TextView, fullText: String, alwaysShowExpandOption: Boolean) {
        val cutEnd = cutPosition(textView, fullText)
        // Text that fits gets no label unless alwaysShowExpandOption is set. The movement method
        // is then set only when links were added.
        if (cutEnd == null && !alwaysShowExpandOption) {
            textView.text = linkified(fullText)
            if (linkify) textView.movementMethod = LinkMovementMethod.getInstance()
            return
        }
        val shown = if (cutEnd != null) {
            // This leaves room for the ellipsis, a space and the label within the limit. For
            // example, a 100-character limit with "Show more" (9) gives end = 100 - 9 - 3 - 1 =
            // 87, and 87 + 3 + 1 + 9 = 100. A very short limit clamps end to 0.
            val end = (cutEnd - moreLabel.length - ELLIPSIS.length - 1).coerceAtLeast(0).coerceAtMost(cutEnd)
            fullText.substring(0, end).trimEnd() + ELLIPSIS
        } else {
            // Reached only with alwaysShowExpandOption: the whole text, followed by a "more"
            // label.
            fullText
        }
        val builder = linkified(shown)
        builder.append(" ")
        appendLabel(builder, moreLabel, moreLabelColor) { expand(textView, fullText, alwaysShowExpandOption) }
        textView.text = builder
        // The ClickableSpan receives clicks only with this movement method set.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun expand(textView: TextView, fullText: String, alwaysShowExpandOption: Boolean) {
        val builder = linkified(fullText)
        builder.append(" ")
        // Collapsing again recomputes the cut from the layout at that moment, which then holds the
        // expanded text and its label.
        appendLabel(builder, lessLabel, lessLabelColor) { collapse(textView, fullText, alwaysShowExpandOption) }
        textView.text = builder
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Where the text has to be cut, or null when it fits.
     */
    private fun cutPosition(textView: TextView, fullText: String): Int? {
        if (textLengthType == TYPE_CHARACTER) {
            return if (fullText.length > textLength) textLength else null
        }
        val layout = textView.layout
        if (layout != null) {
            // A limit of zero or less, or no more lines than the limit, means no cut.
            if (layout.lineCount <= textLength || textLength <= 0) return null
            // The layout's text may include a label, so its line end is clamped to the text's own
            // length.
            return layout.getLineEnd(textLength - 1).coerceAtMost(fullText.length)
        }
        // Not laid out: count the text's own lines.
        val lines = fullText.split('\n')
        if (lines.size <= textLength) return null
        // For example, limit 3 and "a\nbb\nccc\ndd" give (1+1)+(2+1)+(3+1) - 1 = 8, the end of
        // "ccc" without its newline.
        return lines.take(textLength).sumOf { it.length + 1 } - 1
    }

    private fun linkified(text: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        // Web addresses, email addresses and phone numbers become link spans.
        if (linkify) Linkify.addLinks(builder, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        return builder
    }

    private fun appendLabel(builder: SpannableStringBuilder, label: String, color: Int, onClick: () -> Unit) {
        val start = builder.length
        builder.append(label)
        builder.setSpan(object : ClickableSpan() {
            // Runs the given action, so a click toggles between collapse and expand.
            override fun onClick(widget: View) = onClick()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                // The label takes its configured colour and, unlike a default link, no underline.
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (labelBold) builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class Builder(private val context: Context) {
        /**
         * Defaults: three lines in line mode, blue labels, no bold and no links.
         */
        private var textLength = DEFAULT_LINES
        private var textLengthType = TYPE_LINE
        private var moreLabel = "Show more"
        private var lessLabel = "Show less"
        private var moreLabelColor = Color.BLUE
        private var lessLabelColor = Color.BLUE
        private var labelBold = false
        private var linkify = false

        /**
         * [length] lines when [lengthType] is 1, characters when it is 2.
         */
        fun textLengthAndLengthType(length: Int, lengthType: Int) = apply {
            textLength = length
            textLengthType = lengthType
        }

        fun showMoreLabel(label: String) = apply { moreLabel = label }

        fun showLessLabel(label: String) = apply { lessLabel = label }

        fun showMoreLabelColor(color: Int) = apply { moreLabelColor = color }

        fun showLessLabelColor(color: Int) = apply { lessLabelColor = color }

        fun labelBold(bold: Boolean) = apply { labelBold = bold }

        fun enableLinkify(enable: Boolean) = apply { linkify = enable }

        fun build() = ShowMoreLess(
            textLength, textLengthType, moreLabel, lessLabel, moreLabelColor, lessLabelColor, labelBold, linkify
        )
    }

    companion object {
        /**
         * Values for lengthType in textLengthAndLengthType. cutPosition treats any value other
         * than TYPE_CHARACTER as lines.
         */
        const val TYPE_LINE = 1
        const val TYPE_CHARACTER = 2
        private const val DEFAULT_LINES = 3
        private const val ELLIPSIS = "..."
    }
}
