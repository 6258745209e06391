package com.prilelin.client.features.calldetails

/**
 * Converts comment text to string.
 */
object CommentTextToString : (CharSequence) -> String {
    /**
     * Yields a String, so the text can be compared by value with the stored draft.
     */
    override fun invoke(text: CharSequence) = text.toString()
}
