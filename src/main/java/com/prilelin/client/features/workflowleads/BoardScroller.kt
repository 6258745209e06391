/*
 * Scrolls the board to the model's last focused column and stage position, deferred through post
 * until the view's queued work has run.
 */
package com.prilelin.client.features.workflowleads

import com.prilelin.client.dragboard.BoardView

internal class BoardScroller(
	private val boardView: BoardView
) : (WorkflowLeadsView.ViewModel) -> Unit {
	override fun invoke(model: WorkflowLeadsView.ViewModel) {
		boardView.post { boardView.scrollToItem(model.lastFocusedColumn, model.lastStagePosition, false) }
	}
}
