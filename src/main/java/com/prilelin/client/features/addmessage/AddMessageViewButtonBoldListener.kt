/*
 * On click, applies bold in the editor and flips this button's selected flag, which is never read
 * back from the editor.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonBoldListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setBold()
        button.isSelected = !button.isSelected
    }
}
