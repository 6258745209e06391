/*
 * Treats two view models as equal when both description and related contacts match, ignoring every
 * other field, such as the loading flags.
 */
package com.prilelin.client.features.dealdetails

internal object DescriptionAndContactsEquality :
        Function2<DealDetailsView.ViewModel, DealDetailsView.ViewModel, Boolean> {

    override fun invoke(
        currentState: DealDetailsView.ViewModel,
        newState: DealDetailsView.ViewModel
    ): Boolean = currentState.description == newState.description &&
            currentState.relatedContacts == newState.relatedContacts
}
