/*
 * True when every field that decides which optional rows FormDelegatesUpdater adds is equal:
 * description, related contacts, tags, deals and new deals.
 */
package com.prilelin.client.features.taskdetails

object FormStateUnchanged : (TaskDetailsView.ViewModel, TaskDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: TaskDetailsView.ViewModel, newState: TaskDetailsView.ViewModel): Boolean {
        return state.description == newState.description
                && state.relatedContacts == newState.relatedContacts
                && state.tags == newState.tags
                && state.deals == newState.deals
                && state.newDeals == newState.newDeals
    }
}
