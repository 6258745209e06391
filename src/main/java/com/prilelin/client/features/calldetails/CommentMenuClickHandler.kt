/*
 * Turns a click on a comment's options menu into a CommentOptionsMenuClicked event pushed to the
 * details view's uiEvents.
 */
package com.prilelin.client.features.calldetails

import com.prilelin.client.domain.entities.CommentEntity

internal class CommentMenuClickHandler(private val detailsView: CallDetailsView)
        : (CommentEntity) -> Unit {
    override fun invoke(comment: CommentEntity) {
        detailsView.uiEvents.accept(CallDetailsView.UiEvent.CommentOptionsMenuClicked(comment))
    }
}
