/*
 * Click handler that pushes LeadTypeValuesShown onto the contact view's uiEvents stream.
 */
package com.prilelin.client.features.contact

class ContactViewLeadTypeClick(
    private val contactView: ContactView
) : () -> Unit {

    override fun invoke() =
        contactView.uiEvents.accept(ContactView.UiEvent.LeadTypeValuesShown)

}
