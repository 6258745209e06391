/*
 * Treats two view models as equal when their message strings match, so only a change of message
 * counts as a difference.
 */
package com.prilelin.client.features.addmessage

object AddMessageViewEditorDescriptionComparator : (AddMessageView.ViewModel, AddMessageView.ViewModel) -> Boolean {

    override operator fun invoke(state: AddMessageView.ViewModel,
                                 newState: AddMessageView.ViewModel): Boolean {
        return state.message == newState.message
    }
}
