/*
 * Turns each Unit signal into an AttachFileClicked event carrying the message view's activity,
 * read at the moment of the call.
 */
package com.prilelin.client.features.addmessage

class AddMessageViewAttachFileMapper(private val messageView: AddMessageView) : (Unit) -> AddMessageView.UiEvent.AttachFileClicked {

    override fun invoke(it: Unit): AddMessageView.UiEvent.AttachFileClicked {
        return AddMessageView.UiEvent.AttachFileClicked(messageView.activity)
    }
}
