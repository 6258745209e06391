/*
 * On click, left-aligns the editor's text and passes this button's flipped selected state in the
 * first alignment slot, with false for the other two.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonAlignLeftListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setAlignLeft()
        messageView.selectAlignmentButton(!button.isSelected,
            false,
            false)
    }
}
