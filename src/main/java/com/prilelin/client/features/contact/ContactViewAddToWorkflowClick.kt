/*
 * Click handler that pushes AddToWorkflowClicked onto the contact view's uiEvents stream.
 */
package com.prilelin.client.features.contact

class ContactViewAddToWorkflowClick(
    private val contactView: ContactView
) : () -> Unit {

    override fun invoke() =
        contactView.uiEvents.accept(ContactView.UiEvent.AddToWorkflowClicked)

}
