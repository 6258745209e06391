/*
 * True only when the state's message differs from the editor's HTML and is longer than it, with a
 * null HTML counted as empty.
 */
package com.prilelin.client.features.addmessage

import jp.wasabeef.richeditor.RichEditor

class AddMessageViewMessageLongerPredicate(private val editor: RichEditor) : (AddMessageView.ViewModel) -> Boolean {

    override fun invoke(state: AddMessageView.ViewModel): Boolean {
        return state.message != editor.html &&
                state.message.length > (editor.html ?: "").length
    }
}
