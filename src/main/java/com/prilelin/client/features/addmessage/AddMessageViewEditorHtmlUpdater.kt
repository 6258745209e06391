/*
 * Pushes each view model's message into the rich editor as its HTML, replacing whatever the editor
 * held.
 */
package com.prilelin.client.features.addmessage

import jp.wasabeef.richeditor.RichEditor

class AddMessageViewEditorHtmlUpdater(
    private val editor: RichEditor
) : (AddMessageView.ViewModel) -> Unit {

    override fun invoke(model: AddMessageView.ViewModel) {
        editor.html = model.message
    }
}
