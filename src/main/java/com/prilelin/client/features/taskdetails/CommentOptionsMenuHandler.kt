/*
 * Turns a click on a comment's options menu into a CommentOptionsMenuClicked event carrying that
 * comment, passed to the view's uiEvents through accept.
 */
package com.prilelin.client.features.taskdetails

import com.prilelin.client.domain.entities.CommentEntity

class CommentOptionsMenuHandler(private val taskDetailsView: TaskDetailsView) : (CommentEntity) -> Unit {
    override fun invoke(comment: CommentEntity) {
        taskDetailsView.uiEvents.accept(
            TaskDetailsView.UiEvent.CommentOptionsMenuClicked(
                comment
            )
        )
    }
}
