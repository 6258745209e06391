/*
 * Treats two view models as equal for the form when the cc/bcc visibility flag and the templates
 * match and the attachments are equal as judged by equalTo.
 */
package com.prilelin.client.features.addmessage

import kotlinx.collections.equalTo

object AddMessageViewFormComparator : (AddMessageView.ViewModel, AddMessageView.ViewModel) -> Boolean {

    override operator fun invoke(state: AddMessageView.ViewModel,
                                 newState: AddMessageView.ViewModel): Boolean {
        return state.ccBccFieldsVisible == newState.ccBccFieldsVisible &&
                state.templates == newState.templates &&
                state.attachments.equalTo(newState.attachments)
    }
}
