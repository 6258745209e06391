/*
 * Turns board callbacks into UI events on uiEvents: a card dropped into another column emits a
 * stage change for that column index, and a focus change emits the new column.
 */
package com.prilelin.client.features.workflowleads

import com.prilelin.client.dragboard.BoardView

internal class WorkflowLeadsBoardListener(
	private val boardView: BoardView,
	private val workflowLeadsView: WorkflowLeadsView
) : BoardView.BoardListenerAdapter() {
	override fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int) {
		// Reordering inside one column sends no event.
		if (fromColumn != toColumn) {
			val toAdapter = boardView.getAdapter(toColumn) as WorkflowLeadsAdapter
			// The card is looked up by its unique id, the first element of each item triple, and
			// its contact is sent; if nothing matches, no event is sent.
			val leadId = toAdapter.getUniqueItemId(toRow)
			val leadItem = toAdapter.itemList.find { it.first == leadId }
			leadItem?.let { workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.ChangeWorkflowStage(it.second, toColumn)) }

			boardView.getHeaderView(fromColumn)
		}
	}

	override fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int) {
		workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.FocusedColumnChanged(newColumn))
	}
}
