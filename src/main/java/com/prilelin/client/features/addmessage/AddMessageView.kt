/*
 * Drives the compose-message screen as an MVI view, linking widgets to a stream of ViewModel
 * states and a consumer of UiEvent values. bindViews looks up each widget and assigns it to a
 * delegated property, and that property's didSet block sets up the wiring in both directions. User
 * actions become UiEvent values pushed into uiEvents, and slices of each state, filtered by
 * distinctUntilChanged, are pushed back into the widgets. The form list, the editor, the snackbar
 * and three bottom-sheet pickers follow the same pattern. Every subscription is added to
 * disposeBag, and onCreateOptionsMenu wires the send item once the menu exists.
 */
package com.prilelin.client.features.addmessage

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.widget.EditText
import android.widget.TextView

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.AttachmentsItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.RecipientsItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.AccountItem
import com.prilelin.client.common.platform.recyclerview.adapters.EmailItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.TemplateItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.MessageTemplateEntity
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.errors.ValidationError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import jp.wasabeef.richeditor.RichEditor

import com.prilelin.client.common.platform.didSet

import kotlinx.collections.equalTo

/**
 * Holds the activity, which receives the toolbar as its action bar and supplies strings, and the
 * fragment manager used to show the picker dialogs.
 */
class AddMessageView(
    internal val activity: AppCompatActivity,
    internal val fragmentManager: FragmentManager
) : MviCoreView<AddMessageView.UiEvent, AddMessageView.ViewModel>(), HasMenu {

    /**
     * Passing false leaves attaching the inflated root to the caller.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_add_message, container, false)

    /**
     * The didSet block receives the toolbar as it. The toolbar becomes the support action bar and
     * gets its title, and its navigation icon emits BackClicked.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        it.title = it.resources.getString(R.string.new_message)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Only menuitem_save maps to an event. Any other id throws inside map, and retry then
        // resubscribes to the click stream, so the error never reaches uiEvents and later clicks
        // still work.
        it.itemClicks()
            .map { menuItem ->
                when (menuItem.itemId) {
                    R.id.menuitem_save -> UiEvent.SendClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var formView: RecyclerView by didSet {
        it.removeItemDecorations()
        it.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // addTo only accepts a Disposable, so the adapter is disposed together with the view's
        // other subscriptions.
        val adapter = FormAdapter()
        adapter.addTo(disposeBag)

        // The comparator treats two states as equal when ccBccFieldsVisible matches. The rows are
        // therefore rebuilt only when that flag flips, not on every state.
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.ccBccFieldsVisible == newState.ccBccFieldsVisible
            }
            .subscribe { viewModel ->
                val resources = it.resources
                // The old delegates are cleared first, so the adapter holds only the set built
                // below.
                adapter.clearDelegates()
                // Rows appear in this order: From, To, Cc, Bcc, Subject, Template, Attachments.
                // listOfNotNull drops the two null Cc/Bcc entries, so a false flag gives 5 rows
                // and a true flag gives 7. Each configure call subscribes its delegate before the
                // delegate is added.
                listOfNotNull(
                        ChoosableItemDelegate(label = resources.getString(R.string.from)).configureSenderItem(),
                        RecipientsItemDelegate(hintText = resources.getString(R.string.to), hintEndText = resources.getString(R.string.cc_bcc)).configureRecipientsItem(),
                        if (viewModel.ccBccFieldsVisible) {
                            RecipientsItemDelegate(hintText = resources.getString(R.string.cc)).configureCcRecipientsItem()
                        } else null,
                        if (viewModel.ccBccFieldsVisible) {
                            RecipientsItemDelegate(hintText = resources.getString(R.string.bcc)).configureBccRecipientsItem()
                        } else null,
                        EditableItemDelegate(label = resources.getString(R.string.subject)).configureSubjectItem(),
                        ChoosableItemDelegate(label = resources.getString(R.string.template)).configureTemplateItem(),
                        AttachmentsItemDelegate().configureAttachmentsItem()
                ).forEach(adapter::addDelegate)
                // The number and kinds of rows may change, so the whole list is refreshed.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        it.adapter = adapter
    }

    /**
     * RxBinding's visibility consumer shows the hint while the message is empty and hides it (GONE
     * by default) as soon as text exists.
     */
    private var textMessageHint: TextView by didSet { messageHint ->
        states
            .map { state -> state.message.isEmpty() }
            .distinctUntilChanged()
            .subscribe(messageHint.visibility())
            .addTo(disposeBag)
    }

    /**
     * The transparent background lets the layout behind show through.
     */
    internal var editorDescription: RichEditor by didSet { editor ->
        editor.setBackgroundColor(Color.TRANSPARENT)
        // Keeps the editor and the state in step without fighting the user's typing. A typed
        // change comes back as state, but it is applied only after 600 ms with no newer message,
        // and only if it differs from editor.html. debounce emits on RxJava's computation
        // scheduler by default, so observeOn moves the write back to the main thread before the
        // view is touched.
        states
            .distinctUntilChanged { currentState, newState -> currentState.message == newState.message }
            .debounce(600, TimeUnit.MILLISECONDS)
            .filter { it.message != editor.html }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { editor.html = it.message }
            .addTo(disposeBag)
        // A null text from the editor is sent as an empty string, so MessageChanged always carries
        // a non-null message.
        editor.setOnTextChangeListener { text -> uiEvents.accept(UiEvent.MessageChanged(text ?: "")) }
    }

    /**
     * The empty block stores this container and adds no wiring here.
     */
    internal var viewFormattingActions: View by didSet { }

    private var buttonFormattingText: View by didSet { buttonFormatting ->
        // Toggles the formatting toolbar.
        buttonFormatting.setOnClickListener(AddMessageViewFormattingTextListener(this@AddMessageView, buttonFormatting))
    }

    private var buttonAttachLink: View by didSet { buttonAttach ->
        // The link sheet asks for the link and its text.
        buttonAttach.setOnClickListener(AddMessageViewAttachLinkListener(this@AddMessageView))
    }

    /**
     * Each click passes through a mapper built on this view, and whatever the mapper returns is
     * sent to uiEvents, so its result has to be a UiEvent.
     */
    private var buttonAttachFile: View by didSet { buttonAttach ->
        buttonAttach.clicks()
            .map(AddMessageViewAttachFileMapper(this@AddMessageView))
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * This button and the formatting buttons below it each get a listener built from this view and
     * the button itself, so the listener can change the button and call back into the view.
     */
    private var buttonBold: View by didSet { buttonBold ->
        buttonBold.setOnClickListener(AddMessageViewButtonBoldListener(this@AddMessageView, buttonBold))
    }

    private var buttonItalic: View by didSet { buttonItalic ->
        buttonItalic.setOnClickListener(AddMessageViewButtonItalicListener(this@AddMessageView, buttonItalic))
    }

    private var buttonUnderline: View by didSet { buttonUnderline ->
        buttonUnderline.setOnClickListener(AddMessageViewButtonUnderlineListener(this@AddMessageView, buttonUnderline))
    }

    private var buttonAlignLeft: View by didSet { buttonAlignLeft ->
        buttonAlignLeft.setOnClickListener(AddMessageViewButtonAlignLeftListener(this@AddMessageView, buttonAlignLeft))
    }

    private var buttonAlignRight: View by didSet { buttonAlignRight ->
        buttonAlignRight.setOnClickListener(AddMessageViewButtonAlignRightListener(this@AddMessageView, buttonAlignRight))
    }

    private var buttonAlignCenter: View by didSet { buttonAlignCenter ->
        buttonAlignCenter.setOnClickListener(AddMessageViewButtonAlignCenterListener(this@AddMessageView, buttonAlignCenter))
    }

    private var buttonList: View by didSet { buttonList ->
        buttonList.setOnClickListener(AddMessageViewButtonListListener(this@AddMessageView, buttonList))
    }

    private var buttonNumericList: View by didSet { buttonNumericList ->
        buttonNumericList.setOnClickListener(AddMessageViewButtonNumericListListener(this@AddMessageView, buttonNumericList))
    }

    /**
     * A click sends TrackingClicked and does not read the checked flag. The checked flag is then
     * set from trackingEnabled, so the state decides what the switch shows.
     */
    private var switchTracking: SwitchCompat by didSet {
        it.clicks()
            .map { UiEvent.TrackingClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { state -> state.trackingEnabled }
            .distinctUntilChanged()
            .subscribe(it::setChecked)
            .addTo(disposeBag)
    }

    /**
     * The loading group is visible while isLoading is true and GONE otherwise.
     */
    private var groupProgress: Group by didSet {
        states
            .map { state -> state.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * The snackbar shown now, or null. configureNotifications and onPause share it, so each of
     * them dismisses it before dropping the reference.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The snackbar reacts only when the error changes. A new error is shown only if the root view
     * is on screen, and replaces a snackbar that is still displayed.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { previousState, currentState ->
                previousState.error == currentState.error
            }
            .subscribe { viewModel ->
                if (viewModel.error != null && view.isShown) {
                    // LENGTH_INDEFINITE never hides on its own, so an older snackbar must be
                    // dismissed before it is replaced.
                    notificationsError?.dismiss()
                    // when checks its branches in order, so the two specific error types match
                    // before the general AppError branch. Any other Throwable gets the generic
                    // message.
                    notificationsError = Snackbar.make(
                        view,
                        when (val error = viewModel.error) {
                            is StoragePermissionRequiredError ->
                                view.resources.getString(R.string.storage_permissions_required_error)
                            is ValidationError ->
                                view.resources.getString(R.string.validation_error_fill_empty_fields)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .apply { show() }

                    // Leaving here skips the cleanup below, which would otherwise dismiss the
                    // snackbar just shown.
                    return@subscribe
                }
                // Reached when the error is cleared or the view is not shown. In each case any
                // current snackbar is removed and the reference reset.
                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    /**
     * One dialog instance is created per bind. Its adapter is replaced whenever the account list
     * changes, and each row shows the account's identifier. A tap sends SenderEmailChanged with
     * the row's value.
     */
    private fun configureSenderEmailsDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.select_email_from))

        states
            .map { it.accounts }
            .distinctUntilChanged()
            .subscribe {
                dialog.setAdapter(
                    SimpleTextAdapter<AccountItem>().apply {
                        acceptItems(it.map { account -> AccountItem(account, account.identifier) })
                        setItemClickListener { item ->
                            uiEvents.accept(UiEvent.SenderEmailChanged(item.value))
                        }
                    }
                )
            }
            .addTo(disposeBag)

        states
            .map { it.senderEmailsVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks stop a second show or a dismiss of a closed dialog. If the
                // user cancels the sheet, the cancel listener sends SenderEmailsHidden, the flag
                // turns false, and dismiss is skipped because the dialog is already gone.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_SENDER_EMAILS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.SenderEmailsHidden) }
    }

    /**
     * Works like the sender picker, but the rows are plain strings, each shown as itself. A tap
     * sends ReceiverEmailChanged, and cancelling sends ReceiverEmailsHidden.
     */
    private fun configureReceiverEmailsDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.select_email_to))

        states
            .map { it.receiverEmails }
            .distinctUntilChanged()
            .subscribe {
                dialog.setAdapter(
                    SimpleTextAdapter<EmailItem>().apply {
                        acceptItems(it.map { email -> EmailItem(email, email) })
                        setItemClickListener { item ->
                            uiEvents.accept(UiEvent.ReceiverEmailChanged(item.value))
                        }
                    }
                )
            }
            .addTo(disposeBag)

        states
            .map { it.receiverEmailsVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_SENDER_EMAILS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.ReceiverEmailsHidden) }
    }

    /**
     * Works like the sender picker, but each row is labelled with the template's name. A tap sends
     * TemplateChosen with the row's template.
     */
    private fun configureTemplatesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.select_template))

        states
            .map { it.templates }
            .distinctUntilChanged()
            .subscribe {
                dialog.setAdapter(
                    SimpleTextAdapter<TemplateItem>().apply {
                        acceptItems(it.map { template -> TemplateItem(template, template.name) })
                        setItemClickListener { item ->
                            uiEvents.accept(UiEvent.TemplateChosen(item.template))
                        }
                    }
                )
            }
            .addTo(disposeBag)

        states
            .map { it.templatesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    // The guard works as in the sender picker: the sheet is shown only if hidden
                    // and dismissed only if visible.
                    dialog.show(fragmentManager, TAG_TEMPLATES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.TemplatesHidden) }
    }

    /**
     * Each assignment runs that property's didSet block, so this is where every widget
     * subscription starts. Notifications use the root view both as the snackbar's anchor and for
     * the isShown check.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addmessage)
        formView = rootView.findViewById(R.id.recyclerview_addmessage_form)

        textMessageHint = rootView.findViewById(R.id.textview_addmessage_description_hint)
        editorDescription = rootView.findViewById(R.id.richeditor_addmessage_description)

        viewFormattingActions = rootView.findViewById(R.id.container_addmessage_formatting_actions)
        buttonFormattingText = rootView.findViewById(R.id.imageview_addmessage_format_text)
        buttonAttachLink = rootView.findViewById(R.id.imageview_addmessage_link)
        buttonAttachFile = rootView.findViewById(R.id.imageview_addmessage_attach_file)
        buttonBold = rootView.findViewById(R.id.imageview_addmessage_bold)
        buttonItalic = rootView.findViewById(R.id.imageview_addmessage_italic)
        buttonUnderline = rootView.findViewById(R.id.imageview_addmessage_underline)
        buttonAlignLeft = rootView.findViewById(R.id.imageview_addmessage_align_left)
        buttonAlignRight = rootView.findViewById(R.id.imageview_addmessage_align_right)
        buttonAlignCenter = rootView.findViewById(R.id.imageview_addmessage_align_center)
        buttonList = rootView.findViewById(R.id.imageview_addmessage_list)
        buttonNumericList = rootView.findViewById(R.id.imageview_addmessage_numeric_list)
        switchTracking = rootView.findViewById(R.id.checkedtextview_addmessage_traking)

        groupProgress = rootView.findViewById(R.id.group_addmessage_loading)

        configureNotifications(rootView)

        configureSenderEmailsDialog(rootView.context)
        configureReceiverEmailsDialog(rootView.context)
        configureTemplatesDialog(rootView.context)
    }

    /**
     * The menu is created separately from bindViews, so the send item's wiring starts when it is
     * assigned here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * The item is relabelled from the menu's resource title to the send string. It is enabled only
     * while isSendAvailable is true.
     */
    private var menuItemSave: MenuItem by didSet {
        it.title = activity.getString(R.string.send)
        states
            .map { state -> state.isSendAvailable }
            .distinctUntilChanged()
            .subscribe { enabled -> it.isEnabled = enabled }
            .addTo(disposeBag)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment that has a view. Because the error
     * stream reacts only to changes, the dismissed error is not shown again on resume unless the
     * state's error changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Each flag sets one button's selected state. For example, (true, false, false) highlights
     * only left alignment and clears the other two.
     */
    internal fun selectAlignmentButton(alignLeft: Boolean, alignRight: Boolean, alignCenter: Boolean) {
        buttonAlignLeft.isSelected = alignLeft
        buttonAlignRight.isSelected = alignRight
        buttonAlignCenter.isSelected = alignCenter
    }

    /**
     * Works like selectAlignmentButton for the two list buttons. Passing false for both clears
     * both.
     */
    internal fun selectOrderButton(list: Boolean, numericList: Boolean) {
        buttonList.isSelected = list
        buttonNumericList.isSelected = numericList
    }

    /**
     * A tap on the From row sends SenderEmailClicked. The row shows the sender's identifier, or an
     * empty string when no sender is set.
     */
    private fun ChoosableItemDelegate.configureSenderItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.SenderEmailClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.sender?.identifier ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * Wires the To row. Taps on a chosen recipient, taps on a suggestion and taps on the Cc/Bcc
     * hint each become their own event.
     */
    private fun RecipientsItemDelegate.configureRecipientsItem(): RecipientsItemDelegate {
        recipientClicks
            .map { UiEvent.RecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        suggestedClicks
            .map { UiEvent.SuggestedRecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        hintEndClicks
            .map { UiEvent.CcBccClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // queryValues is both read and written. What it emits becomes RecipientQueryChanged, and
        // the state's recipientQuery is pushed back into it, so a query changed in the state
        // appears in the field.
        queryValues
            .map { UiEvent.RecipientQueryChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.recipientQuery }
            .distinctUntilChanged()
            .subscribe(queryValues)
            .addTo(disposeBag)
        // Hides the Cc/Bcc hint once those fields have been shown
        states
            .map { it.ccBccFieldsVisible }
            .filter { it }
            .map { ccBccFieldsVisible -> !ccBccFieldsVisible }
            .distinctUntilChanged()
            .subscribe(hintEndVisibilityValue)
            .addTo(disposeBag)
        // Suggestions are re-sent only when equalTo reports that the old and new lists differ.
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.suggestedRecipients.equalTo(newState.suggestedRecipients)
            }
            .map { it.suggestedRecipients }
            .subscribe(suggestedValues)
            .addTo(disposeBag)
        // The chosen recipients are re-sent whenever the list differs by equals.
        states
            .map { it.recipients }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * Mirrors the To row with the Cc fields and events. It has no hint-end wiring, because this
     * delegate is built without a hint end text.
     */
    private fun RecipientsItemDelegate.configureCcRecipientsItem(): RecipientsItemDelegate {
        recipientClicks
            .map { UiEvent.CcRecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        suggestedClicks
            .map { UiEvent.SuggestedCcRecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        queryValues
            .map { UiEvent.CcRecipientQueryChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.ccRecipientQuery }
            .distinctUntilChanged()
            .subscribe(queryValues)
            .addTo(disposeBag)
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.suggestedCcRecipients.equalTo(newState.suggestedCcRecipients)
            }
            .map { it.suggestedCcRecipients }
            .subscribe(suggestedValues)
            .addTo(disposeBag)
        states
            .map { it.ccRecipients }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * Mirrors the Cc row with the Bcc fields and events.
     */
    private fun RecipientsItemDelegate.configureBccRecipientsItem(): RecipientsItemDelegate {
        recipientClicks
            .map { UiEvent.BccRecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        suggestedClicks
            .map { UiEvent.SuggestedBccRecipientClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        queryValues
            .map { UiEvent.BccRecipientQueryChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.bccRecipientQuery }
            .distinctUntilChanged()
            .subscribe(queryValues)
            .addTo(disposeBag)
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.suggestedBccRecipients.equalTo(newState.suggestedBccRecipients)
            }
            .map { it.suggestedBccRecipients }
            .subscribe(suggestedValues)
            .addTo(disposeBag)
        states
            .map { it.bccRecipients }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * values is both written from the state's subject and read to send SubjectChanged, so the row
     * and the state follow each other.
     */
    private fun EditableItemDelegate.configureSubjectItem(): EditableItemDelegate {
        states
            .map { it.subject }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        values
            .map { UiEvent.SubjectChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        return this
    }

    /**
     * A tap on the Template row sends TemplateClicked. The row shows the chosen template's name,
     * or an empty string when none is chosen.
     */
    private fun ChoosableItemDelegate.configureTemplateItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.TemplateClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.template?.name ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * A delete tap carries the attachment it belongs to. The list is re-sent only when equalTo
     * reports a change.
     */
    private fun AttachmentsItemDelegate.configureAttachmentsItem(): AttachmentsItemDelegate {
        clicks
            .map { UiEvent.DeleteAttachmentClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .distinctUntilChanged { state, newState -> state.attachments.equalTo(newState.attachments) }
            .map { it.attachments }
            .subscribe(values)
            .addTo(disposeBag)
        return this
    }

    /**
     * Every user action the screen can report. Objects are events without data, and classes carry
     * the value the handler needs.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class DeleteAttachmentClicked(val attachment: AttachmentEntity) : UiEvent()

        object SenderEmailClicked : UiEvent()
        object SenderEmailsHidden : UiEvent()
        class SenderEmailChanged(val account: MessagesAccountEntity) : UiEvent()

        object ReceiverEmailClicked : UiEvent()
        object ReceiverEmailsHidden : UiEvent()
        class ReceiverEmailChanged(val email: String) : UiEvent()

        class SubjectChanged(val subject: String) : UiEvent()

        object TemplateClicked : UiEvent()
        object TemplatesHidden : UiEvent()
        class TemplateChosen(val template: MessageTemplateEntity) : UiEvent()

        class RecipientQueryChanged(val recipientQuery: String) : UiEvent()
        class SuggestedRecipientClicked(val recipient: ParticipantEntity) : UiEvent()
        class RecipientClicked(val recipient: ParticipantEntity) : UiEvent()

        class CcRecipientQueryChanged(val recipientQuery: String) : UiEvent()
        class SuggestedCcRecipientClicked(val recipient: ParticipantEntity) : UiEvent()
        class CcRecipientClicked(val recipient: ParticipantEntity) : UiEvent()

        class BccRecipientQueryChanged(val recipientQuery: String) : UiEvent()
        class SuggestedBccRecipientClicked(val recipient: ParticipantEntity) : UiEvent()
        class BccRecipientClicked(val recipient: ParticipantEntity) : UiEvent()

        object CcBccClicked : UiEvent()

        object TrackingClicked : UiEvent()

        class MessageChanged(val message: String) : UiEvent()

        /**
         * Carries the registry owner with which an activity-result request can be registered.
         */
        class AttachFileClicked(
            val registryOwner: ActivityResultRegistryOwner
        ) : UiEvent()

        object SendClicked : UiEvent()
    }

    /**
     * One immutable snapshot of the screen. Each widget subscribes to the fields it needs. The
     * visibility flags open and close the pickers and the Cc/Bcc rows, isSendAvailable enables the
     * send item, and a null error means nothing is shown.
     */
    data class ViewModel(
        val sender: MessagesAccountEntity?,
        val accounts: List<MessagesAccountEntity>,

        val receiverEmails: List<String>,

        val subject: String,

        val templates: List<MessageTemplateEntity>,
        val template: MessageTemplateEntity?,

        val message: String,

        val recipientQuery: String,
        val ccRecipientQuery: String,
        val bccRecipientQuery: String,

        val suggestedRecipients: List<ParticipantEntity>,

        val suggestedCcRecipients: List<ParticipantEntity>,

        val suggestedBccRecipients: List<ParticipantEntity>,

        val recipients: List<ParticipantEntity>,
        val ccRecipients: List<ParticipantEntity>,
        val bccRecipients: List<ParticipantEntity>,

        val attachments: List<AttachmentEntity>,

        val trackingEnabled: Boolean,

        val ccBccFieldsVisible: Boolean,

        val templatesVisible: Boolean,
        val senderEmailsVisible: Boolean,
        val receiverEmailsVisible: Boolean,

        val isSendAvailable: Boolean,

        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Fragment-manager tags under which the picker dialogs are shown.
     */
    private companion object {
        const val TAG_SENDER_EMAILS = "tag:sender_emails"
        const val TAG_RECEIVER_EMAILS = "tag:sender_emails"
        const val TAG_TEMPLATES = "tag:templates"
        const val TAG_ADD_LINK = "tag:add_link"
    }
}
