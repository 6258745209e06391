/*
 * On click, applies numbering in the editor and passes this button's flipped selected state as the
 * second order flag, with false as the first.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonNumericListListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setNumbers()
        messageView.selectOrderButton(false,
            !button.isSelected)
    }
}
