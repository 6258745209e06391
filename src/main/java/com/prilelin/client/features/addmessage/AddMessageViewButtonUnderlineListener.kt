/*
 * On click, applies underline in the editor and flips this button's selected flag, which is never
 * read back from the editor.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonUnderlineListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setUnderline()
        button.isSelected = !button.isSelected
    }
}
