package com.prilelin.client.common.platform.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prilelin.client.common.R

/**
 * Asks for a link to put into a text: the text to display and the URL. Save hands both to the
 * listener; the close icon, back or a tap outside the sheet cancels. The listener dismisses the
 * sheet.
 */
class AddLinkBottomDialogFragment : BottomSheetDialogFragment() {

    interface Listener {
        fun onSave(name: String, link: String)
        fun onCancel()
    }

    var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_bottom_add_link, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editName = view.findViewById<EditText>(R.id.edittext_addlink_name)
        val editLink = view.findViewById<EditText>(R.id.edittext_addlink_link)
        view.findViewById<View>(R.id.button_addlink_save).setOnClickListener {
            val link = editLink.text.toString().trim()
            // Without a text to display the link shows its own address.
            listener?.onSave(editName.text.toString().trim().ifEmpty { link }, link)
        }
        view.findViewById<View>(R.id.imageview_addlink_close).setOnClickListener {
            listener?.onCancel()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        fun newInstance() = AddLinkBottomDialogFragment()
    }
}
