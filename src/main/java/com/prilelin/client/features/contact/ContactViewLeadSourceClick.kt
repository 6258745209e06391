/*
 * Click handler that pushes LeadSourceValuesShown onto the contact view's uiEvents stream.
 */
package com.prilelin.client.features.contact

class ContactViewLeadSourceClick(
    private val contactView: ContactView
) : () -> Unit {

    override fun invoke() =
        contactView.uiEvents.accept(ContactView.UiEvent.LeadSourceValuesShown)

}
