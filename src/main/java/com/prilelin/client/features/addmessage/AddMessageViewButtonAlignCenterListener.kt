/*
 * On click, centres the editor's text and passes this button's flipped selected state in the third
 * alignment slot, with false for the other two.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonAlignCenterListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setAlignCenter()
        messageView.selectAlignmentButton(false,
            false,
            !button.isSelected)
    }
}
