/*
 * On click, opens a new link dialog for each press; saving inserts the entered link under the
 * entered name into the message editor, and both save and cancel dismiss the dialog.
 */
package com.prilelin.client.features.addmessage

import android.view.View

import com.prilelin.client.common.platform.ui.AddLinkBottomDialogFragment

class AddMessageViewAttachLinkListener(private val messageView: AddMessageView)
    : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = AddLinkBottomDialogFragment.newInstance()
        dialog.listener = object : AddLinkBottomDialogFragment.Listener {
            override fun onSave(name: String, link: String) {
                messageView.editorDescription.insertLink(link, name)
                dialog.dismiss()
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        }
        // Shown through the message view's fragment manager under a fixed tag.
        dialog.show(messageView.fragmentManager, "tag:add_link")
    }
}
