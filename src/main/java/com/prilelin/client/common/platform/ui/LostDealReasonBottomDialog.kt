package com.prilelin.client.common.platform.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.DATE_PATTERN
import com.prilelin.client.domain.datetime.ISO_DATE_TIME_PATTERN
import com.prilelin.client.domain.datetime.formatTimestamp
import com.prilelin.client.domain.datetime.getDealDate
import java.util.Calendar

/**
 * Asks why a deal was lost: the day it was lost (today unless picked), the reason (typed, or picked
 * from the pipeline's lost reasons when there are any) and notes. Save reports the three, Skip
 * closes the deal without them, and the close icon, back or a tap outside the sheet cancels.
 */
class LostDealReasonBottomDialog : BottomSheetDialogFragment() {

    interface Listener {
        fun onSaveClicked(date: String, reason: String, notes: String)
        fun onSkipClicked()
        fun onCancelClicked()
    }

    private var listener: Listener? = null
    private var lostReasons: List<String> = emptyList()
    private var dateMillis: Long = System.currentTimeMillis()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setLostReasons(lostReasons: List<String>) {
        this.lostReasons = lostReasons
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_bottom_lost_deal_reason, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textDate = view.findViewById<TextView>(R.id.textview_lostdealreason_date)
        val editReason = view.findViewById<EditText>(R.id.edittext_lostdealreason_reason)
        val editNotes = view.findViewById<EditText>(R.id.edittext_lostdealreason_notes)

        // With lost reasons to pick from, the reason is chosen from them instead of typed.
        if (lostReasons.isNotEmpty()) {
            editReason.isFocusable = false
            editReason.setHint(R.string.select_lost_reason)
            editReason.setOnClickListener {
                PopupMenu(view.context, editReason).apply {
                    lostReasons.forEachIndexed { index, reason -> menu.add(0, index, index, reason) }
                    setOnMenuItemClickListener { item ->
                        editReason.setText(lostReasons[item.itemId])
                        true
                    }
                }.show()
            }
        }
        showDate(textDate)
        textDate.setOnClickListener {
            val calendar = Calendar.getInstance().apply { timeInMillis = dateMillis }
            DatePickerDialog(view.context, { _, year, month, day ->
                dateMillis = Calendar.getInstance().apply { set(year, month, day) }.timeInMillis
                showDate(textDate)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        view.findViewById<View>(R.id.button_lostdealreason_save).setOnClickListener {
            listener?.onSaveClicked(getDealDate(dateMillis), editReason.text.toString(), editNotes.text.toString())
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.button_lostdealreason_skip).setOnClickListener {
            listener?.onSkipClicked()
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.imageview_lostdealreason_close).setOnClickListener {
            listener?.onCancelClicked()
            dismissAllowingStateLoss()
        }
    }

    /**
     * Back or a tap outside the sheet cancels; a dismissal by the screen reports nothing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancelClicked()
    }

    private fun showDate(textDate: TextView) {
        textDate.text = formatTimestamp(getDealDate(dateMillis), ISO_DATE_TIME_PATTERN, DATE_PATTERN)
    }

    companion object {
        fun newInstance() = LostDealReasonBottomDialog()
    }
}
