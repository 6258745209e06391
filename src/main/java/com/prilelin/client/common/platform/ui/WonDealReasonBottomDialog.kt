/*
 * Collects a won deal's amount, date and reason in a bottom sheet and reports them to one
 * Listener. The listener, amount and chosen day live in fields, so they can be set before the view
 * exists. onViewCreated copies the amount into the text box, shows dateMillis and wires the
 * buttons. The date picker rewrites dateMillis and redraws the label through showDate. Each button
 * calls the listener first and then dismisses the sheet.
 */
package com.prilelin.client.common.platform.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.DATE_PATTERN
import com.prilelin.client.domain.datetime.ISO_DATE_TIME_PATTERN
import com.prilelin.client.domain.datetime.formatTimestamp
import com.prilelin.client.domain.datetime.getDealDate
import java.util.Calendar

/**
 * Asks why a deal was won: the amount (filled with the deal's amount), the day it was won (today
 * unless picked) and the reason. Save reports the three, Skip closes the deal without them, and
 * the close icon, back or a tap outside the sheet cancels.
 */
class WonDealReasonBottomDialog : BottomSheetDialogFragment() {

    interface Listener {
        fun onSaveClicked(amount: String, date: String, reason: String)
        fun onSkipClicked()
        fun onCancelClicked()
    }

    /**
     * While null, the buttons and onCancel still dismiss the sheet but report nothing.
     */
    private var listener: Listener? = null
    private var amount: String = ""
    /**
     * Only the date picker changes this, so an untouched sheet saves the moment the fragment was
     * created.
     */
    private var dateMillis: Long = System.currentTimeMillis()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Before the view exists, only the field is kept and onViewCreated copies it in. Afterwards it
     * also overwrites whatever the user has typed.
     */
    fun setAmount(amount: String) {
        this.amount = amount
        view?.findViewById<EditText>(R.id.edittext_wondealreason_amount)?.setText(amount)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_bottom_won_deal_reason, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editAmount = view.findViewById<EditText>(R.id.edittext_wondealreason_amount)
        val textDate = view.findViewById<TextView>(R.id.textview_wondealreason_date)
        val editReason = view.findViewById<EditText>(R.id.edittext_wondealreason_reason)

        editAmount.setText(amount)
        showDate(textDate)
        textDate.setOnClickListener {
            // Opens the picker on the day chosen so far, not always on today.
            val calendar = Calendar.getInstance().apply { timeInMillis = dateMillis }
            DatePickerDialog(view.context, { _, year, month, day ->
                dateMillis = Calendar.getInstance().apply { set(year, month, day) }.timeInMillis
                showDate(textDate)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        view.findViewById<View>(R.id.button_wondealreason_save).setOnClickListener {
            // The amount and reason go as typed and may be empty. The date is getDealDate's string
            // for dateMillis.
            listener?.onSaveClicked(editAmount.text.toString(), getDealDate(dateMillis), editReason.text.toString())
            // dismissAllowingStateLoss does not throw if the click lands after the fragment's
            // state was saved.
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.button_wondealreason_skip).setOnClickListener {
            listener?.onSkipClicked()
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.imageview_wondealreason_close).setOnClickListener {
            listener?.onCancelClicked()
            dismissAllowingStateLoss()
        }
    }

    /**
     * Back or a tap outside the sheet cancels; a dismissal by the screen reports nothing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Dismissing from the buttons does not pass through here, so each way out reports once.
        listener?.onCancelClicked()
    }

    private fun showDate(textDate: TextView) {
        // Shows the same getDealDate value that Save sends, reformatted with the two patterns.
        textDate.text = formatTimestamp(getDealDate(dateMillis), ISO_DATE_TIME_PATTERN, DATE_PATTERN)
    }

    companion object {
        /**
         * This takes no arguments. The listener and amount must be set on the instance and are
         * back to their defaults when the system re-creates it.
         */
        fun newInstance() = WonDealReasonBottomDialog()
    }
}
