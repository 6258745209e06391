/*
 * Click handler that pushes LeadRatingValuesShown onto the contact view's uiEvents stream.
 */
package com.prilelin.client.features.contact

class ContactViewLeadRatingClick(
    private val contactView: ContactView
) : () -> Unit {

    override fun invoke() =
        contactView.uiEvents.accept(ContactView.UiEvent.LeadRatingValuesShown)

}
