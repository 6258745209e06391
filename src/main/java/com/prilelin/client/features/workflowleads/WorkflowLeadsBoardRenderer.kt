/*
 * Rebuilds the whole drag board from a view model, one column per stage, each with its own
 * adapter, layout manager and header. Leads become triples of a board-wide id, the contact and
 * whether it is expanded. Every click, expand, load-more and add-contact action in a column is
 * forwarded to uiEvents with that column's stage attached.
 */
package com.prilelin.client.features.workflowleads

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.prilelin.client.common.R
import com.prilelin.client.dragboard.BoardView
import com.prilelin.client.dragboard.ColumnProperties

internal class WorkflowLeadsBoardRenderer(
	private val boardView: BoardView,
	private val workflowLeadsView: WorkflowLeadsView
) : (WorkflowLeadsView.ViewModel) -> Unit {
	override fun invoke(model: WorkflowLeadsView.ViewModel) {
		// Columns are then added in the order of model.leads, so a column's index equals its
		// stage's position in that list.
		boardView.clearBoard()
		// Item ids stay unique across all columns of the board
		var leadsCounter = 0L
		model.leads.forEach { stageLeads ->
			val leads = stageLeads.leads.map { leadEntity ->
				Triple(
					leadsCounter++,
					leadEntity.contact,
					model.expandedLeads.any { it.id == leadEntity.contact.id }
				)
			}
			// Each column keeps its own layout manager; the load-more and add-contact callbacks
			// read it to report how far that column is scrolled.
			val layoutManager = LinearLayoutManager(boardView.context)
			val adapter = WorkflowLeadsAdapter(
				itemList = leads,
				workflowId = stageLeads.stage.stageId,
				workflowFieldItems = model.workflowFields,
				canLoadMore = !stageLeads.isAllLeadsLoaded,
				isLoadingMore = model.isLoadingMore,
				onLeadItemClicked = { workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.ContactClicked(it)) },
				onOptionsMenuClicked = {
					workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.OptionsMenuClicked(stageLeads.stage, it))
				},
				onIsExpandedChanged = { lead, isExpanded ->
					workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.ExpandedLeadsChanged(lead, isExpanded))
				},
				onLoadMore = {
					workflowLeadsView.uiEvents.accept(
							WorkflowLeadsView.UiEvent.LoadMoreLeadsRequested(stageLeads.stage, layoutManager.findLastCompletelyVisibleItemPosition())
					)
				},
				onEmailClicked = { workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.EmailClicked(it)) }
			)

			val headerView = View.inflate(boardView.context, R.layout.view_workflow_leads_header, null)
			headerView?.apply {
				val newCount = stageLeads.meta.totalNewCount
				findViewById<TextView>(R.id.textview_workflowleadsheader_stage_name).text = stageLeads.stage.name
				findViewById<TextView>(R.id.textview_workflowleadsheader_lead_count).text = StringBuilder().apply {
					append(boardView.context.resources.getQuantityString(
						R.plurals.count_contacts_template,
						stageLeads.meta.totalLeadsCount, stageLeads.meta.totalLeadsCount
					))
					// With 12 leads and 3 new, the text is the plural for 12, the separator, then
					// the new-count label; with 0 new, only the plural text.
					if (newCount > 0) {
						append("  •  ")
						append(boardView.context.getString(R.string.label_new_count_template, newCount))
					}
				}.toString()
				findViewById<View>(R.id.container_workflowleadsheader_add_contact).setOnClickListener {
					workflowLeadsView.uiEvents.accept(WorkflowLeadsView.UiEvent.AddContactClicked(
							stageLeads.stage,
							layoutManager.findLastVisibleItemPosition()
					))
				}
			}

			// Both backgrounds use color 0, which is transparent, and item heights are not fixed.
			boardView.addColumn(
				ColumnProperties.Builder.newBuilder(adapter)
					.setLayoutManager(layoutManager)
					.setHasFixedItemSize(false)
					.setColumnBackgroundColor(0)
					.setItemsSectionBackgroundColor(0)
					.setHeader(headerView)
					.build()
			)
		}
	}
}
