package com.prilelin.client.features.addmessage

import androidx.activity.result.ActivityResultRegistryOwner

/**
 * Turns a click into an AttachFileClicked event that carries the host activity.
 */
class AddMessageViewAttachFileMapper(private val messageView: AddMessageView) : (Unit) -> AddMessageView.UiEvent.AttachFileClicked {

    override fun invoke(it: Unit): AddMessageView.UiEvent.AttachFileClicked {
        // The activity must implement ActivityResultRegistryOwner, or this cast throws
        // ClassCastException.
        return AddMessageView.UiEvent.AttachFileClicked(messageView.activity as ActivityResultRegistryOwner)
    }
}
