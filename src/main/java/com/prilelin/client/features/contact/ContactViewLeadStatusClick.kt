/*
 * Click handler that pushes LeadStatusValuesShown onto the contact view's uiEvents stream.
 */
package com.prilelin.client.features.contact

class ContactViewLeadStatusClick(
    private val contactView: ContactView
) : () -> Unit {

    override fun invoke() =
        contactView.uiEvents.accept(ContactView.UiEvent.LeadStatusValuesShown)

}
