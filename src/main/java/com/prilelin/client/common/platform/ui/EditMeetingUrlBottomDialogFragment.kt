/*
 * The URL is kept in a field so it can be given before the view exists. onViewCreated copies that
 * field into the text box, while setMeetingUrl also writes straight into the box once a view is
 * present. The listener sits in a plain field, so a recreated fragment starts with none.
 */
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
 * Edits an event's join-meeting URL. It opens with the URL last given to [setMeetingUrl]; Save
 * reports the typed URL, the close icon, back or a tap outside the sheet cancels. Either closes
 * the sheet.
 */
class EditMeetingUrlBottomDialogFragment : BottomSheetDialogFragment() {

    interface Listener {
        fun onSave(url: String)
        fun onCancel()
    }

    /**
     * Null is allowed: the buttons still close the sheet but report nothing.
     */
    private var listener: Listener? = null
    private var meetingUrl: String? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setMeetingUrl(url: String?) {
        meetingUrl = url
        // Before the view is created, or after it is destroyed, view is null and only the field
        // changes.
        view?.findViewById<EditText>(R.id.edittext_editmeetingurl_url)?.setText(url.orEmpty())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_edit_meeting_url, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editUrl = view.findViewById<EditText>(R.id.edittext_editmeetingurl_url)
        editUrl.setText(meetingUrl.orEmpty())
        view.findViewById<View>(R.id.button_editmeetingurl_save).setOnClickListener {
            // The text is trimmed, so "  abc  " is reported as "abc"; an empty box reports an
            // empty string.
            listener?.onSave(editUrl.text.toString().trim())
            // Closing while allowing state loss still works after the host has saved its state.
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.imageview_editmeetingurl_close).setOnClickListener {
            listener?.onCancel()
            dismissAllowingStateLoss()
        }
    }

    /**
     * This runs only for back or a tap outside the sheet. The close icon reports onCancel itself,
     * so each close path reports once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        fun newInstance() = EditMeetingUrlBottomDialogFragment()
    }
}
