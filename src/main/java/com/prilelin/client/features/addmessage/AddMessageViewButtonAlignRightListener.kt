/*
 * On click, right-aligns the editor's text and passes this button's flipped selected state in the
 * second alignment slot, with false for the other two.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonAlignRightListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setAlignRight()
        messageView.selectAlignmentButton(false,
            !button.isSelected,
            false)
    }
}
