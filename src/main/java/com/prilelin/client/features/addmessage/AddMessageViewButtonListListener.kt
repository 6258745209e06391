/*
 * On click, applies bullets in the editor and passes this button's flipped selected state as the
 * first order flag, with false as the second.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewButtonListListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        messageView.editorDescription.setBullets()
        messageView.selectOrderButton(!button.isSelected,
            false)
    }
}
