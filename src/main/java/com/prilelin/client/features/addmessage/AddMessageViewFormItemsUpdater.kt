/*
 * Rebuilds the message form's rows from scratch for each view model. Delegates are cleared, then
 * added in a fixed order: sender, recipients, optional cc and bcc, subject, optional template,
 * optional attachments. Each delegate is first passed through the message view's matching
 * configure method and cast to FormFieldDelegate. Only after every row has been added is the
 * adapter told that the whole data set changed.
 */
package com.prilelin.client.features.addmessage

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.AttachmentsItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.FormFieldDelegate
import com.prilelin.client.common.platform.form.delegates.RecipientsItemDelegate

class AddMessageViewFormItemsUpdater(
    private val adapter: FormAdapter,
    private val messageView: AddMessageView,
    private val recyclerView: RecyclerView
) : (AddMessageView.ViewModel) -> Unit {

    override fun invoke(model: AddMessageView.ViewModel) {
        // Clearing first keeps rows from piling up; without it each state update would append
        // another copy of every row.
        adapter.clearDelegates()

        // The sender row uses the same string for both its label and its hint.
        adapter.addDelegate(messageView.configureSenderItem(ChoosableItemDelegate(
            recyclerView.context.getString(R.string.from),
            hint = recyclerView.context.getString(R.string.from)
        )) as FormFieldDelegate)

        val toHint = recyclerView.context.getString(R.string.to)
        val ccBccValue = recyclerView.context.getString(R.string.cc_bcc)
        val ccBccIcon = ContextCompat.getDrawable(
            recyclerView.context, R.drawable.ic_down_arrow_borderles_grey
        )
        // The To row shows the cc/bcc label as its value and the down-arrow drawable as its status
        // icon, with the recipient hint shown separately.
        adapter.addDelegate(messageView.configureRecipientsItem(RecipientsItemDelegate(
            value = ccBccValue,
            statusDrawable = ccBccIcon,
            hint = toHint
        )) as FormFieldDelegate)

        // takeIf returns null when the flag is false, so the whole block is skipped; cc and bcc
        // rows are always added together or not at all.
        adapter.takeIf { model.ccBccFieldsVisible }?.apply {
            addDelegate(messageView.configureCcRecipientsItem(RecipientsItemDelegate(
                hint = recyclerView.context.getString(R.string.cc)
            )) as FormFieldDelegate)

            addDelegate(messageView.configureBccRecipientsItem(RecipientsItemDelegate(
                hint = recyclerView.context.getString(R.string.bcc)
            )) as FormFieldDelegate)
        }

        // The subject row uses the same string as hint and tooltip and allows up to 24 lines.
        adapter.addDelegate(messageView.configureSubjectItem(EditableItemDelegate(
            hint = recyclerView.context.getString(R.string.subject),
            tooltip = recyclerView.context.getString(R.string.subject),
            maxLines = 24
        )) as FormFieldDelegate)

        // The template row is added only when at least one template exists.
        adapter.takeIf { model.templates.isNotEmpty() }?.apply {
            addDelegate(messageView.configureTemplateItem(ChoosableItemDelegate(
                recyclerView.context.getString(R.string.template),
                statusDrawable = ContextCompat.getDrawable(
                    recyclerView.context, R.drawable.ic_right_arrow_borderles_grey
                ),
                hint = recyclerView.context.getString(R.string.select_template)
            )) as FormFieldDelegate)
        }

        // The attachments row is likewise added only for a non-empty attachments list.
        adapter.takeIf { model.attachments.isNotEmpty() }?.apply {
            addDelegate(messageView.configureAttachmentsItem(AttachmentsItemDelegate()) as FormFieldDelegate)
        }

        // A full refresh is needed here because the number of rows can change from one call to the
        // next.
        adapter.notifyDataSetChanged()
    }
}
