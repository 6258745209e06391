/*
 * Converts the comment field's CharSequence into a String.
 */
package com.prilelin.client.features.taskdetails

object EditCommentDraftText : (CharSequence) -> String {
    override fun invoke(commentDraft: CharSequence): String {
        return commentDraft.toString()
    }
}
