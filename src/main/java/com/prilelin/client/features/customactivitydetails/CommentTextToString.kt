/*
 * Converts comment text of any CharSequence type into a plain String.
 */
package com.prilelin.client.features.customactivitydetails

internal object CommentTextToString : (CharSequence) -> String {
    override fun invoke(comment: CharSequence): String {
        return comment.toString()
    }
}
