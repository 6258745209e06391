package com.prilelin.client.features.calldetails

/**
 * Compares two states of ViewModel for equality in the fields that are displayed in the UI form.
 */
object FormFieldsEquality : (CallDetailsView.ViewModel, CallDetailsView.ViewModel) -> Boolean {
    /**
     * Only form fields are compared; a change limited to comments, draft, loading or avatar fields
     * still counts as equal.
     */
    override fun invoke(currentState: CallDetailsView.ViewModel, newState: CallDetailsView.ViewModel) =
        currentState.description == newState.description
            && currentState.relatedContacts == newState.relatedContacts
            && currentState.phoneNumber == newState.phoneNumber
            && currentState.tags == newState.tags
            && currentState.deals == newState.deals
            && currentState.newDeals == newState.newDeals
}
