/*
 * Two states count as equal for the form when description, related contacts, tags, related deals
 * and new related deals all match; any other field is ignored.
 */
package com.prilelin.client.features.customactivitydetails

internal object FormStateComparator : (CustomActivityDetailsView.ViewModel, CustomActivityDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: CustomActivityDetailsView.ViewModel, newState: CustomActivityDetailsView.ViewModel): Boolean {
        return state.description == newState.description &&
                state.relatedContacts == newState.relatedContacts &&
                state.tags == newState.tags &&
                state.relatedDeals == newState.relatedDeals &&
                state.relatedNewDeals == newState.relatedNewDeals
    }
}
