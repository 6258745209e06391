/*
 * Returns true when two view models agree on description, owner, created date, deals, new deals
 * and location, the fields the form rows are chosen by; any other difference is ignored.
 */
package com.prilelin.client.features.eventdetails

internal object FormStateComparator : (EventDetailsView.ViewModel, EventDetailsView
.ViewModel) -> Boolean {
    override fun invoke(state: EventDetailsView.ViewModel, newState: EventDetailsView
    .ViewModel): Boolean {
        return state.description == newState.description &&
                state.owner == newState.owner &&
                state.createdDateTime == newState.createdDateTime &&
                state.deals == newState.deals &&
                state.newDeals == newState.newDeals &&
                state.location == newState.location

    }
}
