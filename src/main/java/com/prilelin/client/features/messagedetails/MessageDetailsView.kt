/*
 * Renders one message from a stream of ViewModel states and turns the user's taps into UiEvent
 * values. bindViews finds each view in the inflated layout and assigns it to a property. That
 * property's setup block subscribes the view to the slice of state it shows, using
 * distinctUntilChanged so the view is touched only when that slice changes, and keeps the
 * subscription in disposeBag. Taps on the toolbar, the star, attachment rows and the options sheet
 * are pushed into uiEvents. The options sheet and the error snackbar are shown and dismissed from
 * state, and onPause also dismisses the snackbar.
 */
package com.prilelin.client.features.messagedetails

import android.content.Context
import android.graphics.Color
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import jp.wasabeef.richeditor.RichEditor
import kotlinx.collections.equalTo

/**
 * Shows one e-mail: subject, sender, receivers, date, body and attachments, with the star and the
 * options sheet (reply, reply all, forward, create task, delete).
 */
class MessageDetailsView(
    private val activity: AppCompatActivity
) : MviCoreView<MessageDetailsView.UiEvent, MessageDetailsView.ViewModel>(), HasMenu {

    /**
     * Holds the snackbar raised for the current non-loading error, or null, so that a later error
     * change or onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Makes this toolbar the activity's support action bar and maps its navigation (up) clicks to
     * BackClicked.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Unknown menu items throw; retry keeps the click stream alive
        it.itemClicks()
            .map {
                when (it.itemId) {
                    // Only menuitem_more_options is mapped to an event.
                    R.id.menuitem_more_options -> UiEvent.OptionsMenuClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var textSubject by didSet<TextView> { textView ->
        states.map { it.subject }.distinctUntilChanged()
            .subscribe { textView.text = it }
            .addTo(disposeBag)
    }

    /**
     * The drawable follows isImportant, yellow when true and grey when false. A tap only emits
     * ImportantClicked, so the star changes only when a state with the new flag comes back.
     */
    private var iconImportant by didSet<ImageView> { imageView ->
        states.map { it.isImportant }.distinctUntilChanged()
            .subscribe { isImportant ->
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        imageView.context,
                        if (isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
                    )
                )
            }
            .addTo(disposeBag)
        imageView.clicks()
            .map { UiEvent.ImportantClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    // An empty sender name falls back to its address, as the thread rows do.
    private var imageSenderAvatar by didSet<AvatarView> { avatarView ->
        states.map { listOf(it.sender?.avatarUrl.orEmpty(), it.sender?.displayName().orEmpty()) }
            .distinctUntilChanged()
            .subscribe { (avatarUrl, name) ->
                avatarView.setAvatar(avatarUrl, name, cornerRadius = AVATAR_CORNER_RADIUS, visibilityIfEmpty = View.GONE)
            }
            .addTo(disposeBag)
    }

    /**
     * A null sender leaves this text empty instead of hiding it.
     */
    private var textSenderName by didSet<TextView> { textView ->
        states.map { it.sender?.displayName().orEmpty() }.distinctUntilChanged()
            .subscribe { textView.text = it }
            .addTo(disposeBag)
    }

    /**
     * Names are joined with joinToString's default ", " separator, so two receivers named A and B
     * read as the localized "to" string, then ": A, B". An empty list still shows the prefix and
     * colon.
     */
    private var textParticipants by didSet<TextView> { textView ->
        states.map { model -> model.participants.joinToString { it.displayName() } }
            .distinctUntilChanged()
            .subscribe { participants ->
                textView.text = textView.context.getString(R.string.to) + ": " + participants
            }
            .addTo(disposeBag)
    }

    /**
     * An empty sentDate is turned into null before formatting, and a null result from formatDate
     * is shown as empty text.
     */
    private var textDate by didSet<TextView> { textView ->
        states.map { formatDate(it.sentDate.takeIf { date -> date.isNotEmpty() }) ?: "" }
            .distinctUntilChanged()
            .subscribe { textView.text = it }
            .addTo(disposeBag)
    }

    /**
     * Visible only when the message has attachments. RxBinding's visibility consumer uses GONE for
     * false by default.
     */
    private var iconAttachments by didSet<View> { view ->
        states.map { it.attachments.isNotEmpty() }.distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    private var viewMessage by didSet<RichEditor> { richEditor ->
        // The editor only renders the HTML body.
        richEditor.setBackgroundColor(Color.TRANSPARENT)
        // With input disabled the body can't be edited. setHtml replaces the whole content each
        // time the message string changes.
        richEditor.setInputEnabled(false)
        states.map { it.message }.distinctUntilChanged()
            .subscribe(richEditor::setHtml)
            .addTo(disposeBag)
    }

    /**
     * Builds a one-type list: each AttachmentItem becomes a row with a file icon, a name and a
     * size, and a tap on a row emits ShowAttachmentClicked.
     */
    private var listAttachments by didSet<RecyclerView> { recyclerView ->
        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<AttachmentItem, HeterogeneousAdapter.Item>(R.layout.item_message_attachment) {
                    // These lookups run once per created row; bind below only fills them for the
                    // item currently shown.
                    val imageType = findViewById<ImageView>(R.id.imageview_itemmessageattachment_type)
                    val textName = findViewById<TextView>(R.id.textview_itemmessageattachment_name)
                    val textSize = findViewById<TextView>(R.id.textview_itemmessageattachment_size)
                    // The item is read at click time, so a recycled row opens what it shows now.
                    itemView.setOnClickListener {
                        uiEvents.accept(UiEvent.ShowAttachmentClicked(item.attachment))
                    }
                    bind {
                        imageType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_grey))
                        textName.text = item.attachment.name
                        // fileSizeByte becomes a short, localized size string with its unit.
                        textSize.text = Formatter.formatShortFileSize(context, item.attachment.fileSizeByte)
                    }
                }
            )
        }
        // The rows are handed to the adapter only when equalTo reports that the attachment lists
        // differ, so unrelated state changes don't rebuild the list.
        states.distinctUntilChanged { state, newState -> state.attachments.equalTo(newState.attachments) }
            .subscribe { adapter.accept(it.attachments) }
            .addTo(disposeBag)
        recyclerView.adapter = adapter
    }

    /**
     * This text and the overlay below both follow isLoadingAttachment, so they appear and
     * disappear together.
     */
    private var textLoadingAttachment by didSet<View> { view ->
        states.map { it.isLoadingAttachment }.distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    private var viewSemitransparent by didSet<View> { view ->
        states.map { it.isLoadingAttachment }.distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    // Content is hidden while loading and after a load error.
    private var groupContent by didSet<Group> { group ->
        states.map { !it.isLoading && !it.hasDataError }.distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * The error text shows only once loading has ended with hasDataError set.
     */
    private var textErrorLoading by didSet<TextView> { textView ->
        states.map { !it.isLoading && it.hasDataError }.distinctUntilChanged()
            .subscribe(textView.visibility())
            .addTo(disposeBag)
    }

    /**
     * With groupContent and textErrorLoading, exactly one of the three is visible for any state:
     * progress while isLoading, then the error text if hasDataError, otherwise the content.
     */
    private var groupProgress by didSet<Group> { group ->
        states.map { it.isLoading }.distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * Inflates with attachToRoot false, leaving the host to add the view to its parent.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_message_details, container, false)

    /**
     * Each assignment hands the found view to that property's setup block above, which starts its
     * subscriptions.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_messagedetails)
        textSubject = rootView.findViewById(R.id.textview_messagedetails_subject)
        iconImportant = rootView.findViewById(R.id.imageview_messagedetails_important_icon)
        imageSenderAvatar = rootView.findViewById(R.id.imageview_messagedetails_sender_avatar)
        textSenderName = rootView.findViewById(R.id.textview_messagedetails_sender_name)
        textParticipants = rootView.findViewById(R.id.textview_messagedetails_participants)
        textDate = rootView.findViewById(R.id.textview_messagedetails_date)
        iconAttachments = rootView.findViewById(R.id.imageview_messagedetails_attachments_icon)
        viewMessage = rootView.findViewById(R.id.richeditor_messagedetails_message)
        listAttachments = rootView.findViewById(R.id.recyclerview_messagedetails_attachments)
        textLoadingAttachment = rootView.findViewById(R.id.textview_messagedetails_loading_attachment)
        viewSemitransparent = rootView.findViewById(R.id.view_messagedetails_semitransparent)
        groupContent = rootView.findViewById(R.id.group_messagedetails_content)
        textErrorLoading = rootView.findViewById(R.id.textview_messagedetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_messagedetails_loading)

        configureNotifications(rootView)
        // The context is used for the sheet's title and item strings.
        configureOptionsMenu(rootView.context)
    }

    /**
     * Clicks on this menu's items reach the toolbar's itemClicks stream, where only
     * menuitem_more_options is handled.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    /**
     * The error stream is filtered by distinctUntilChanged, so a snackbar dropped here is not
     * raised again until the error in state changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // A DataLoadingError shows as textErrorLoading; other errors raise one snackbar each.
        states
            .distinctUntilChanged { state, newState -> state.error == newState.error }
            .subscribe {
                val error = it.error
                notificationsError?.dismiss()
                // A snackbar is made only while view.isShown; an error that arrives while the view
                // is hidden shows nothing. An AppError supplies its own messageError, and any
                // other Throwable gets the generic string. LENGTH_INDEFINITE keeps it up until the
                // next error change or onPause.
                notificationsError = if (error != null && error !is DataLoadingError && view.isShown) {
                    Snackbar.make(
                        view,
                        if (error is AppError) error.messageError
                        else view.resources.getString(R.string.something_went_wrong_error),
                        Snackbar.LENGTH_INDEFINITE
                    ).apply { show() }
                } else {
                    notificationsError?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the bottom sheet once. Its rows are rebuilt from canRemoveMessage, and its visibility
     * follows isOptionsMenuVisible.
     */
    private fun configureOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
        }

        // Delete is offered only when the message can be removed.
        val adapter = IconedTextAdapter<OptionsMenuItem>()
        // Rows are rebuilt only when canRemoveMessage changes. For example, true gives five rows
        // with Delete last in the error color, and false gives four.
        states.distinctUntilChanged { state, newState -> state.canRemoveMessage == newState.canRemoveMessage }
            .subscribe { model ->
                val items = mutableListOf(
                    OptionsMenuItem(menuId = ID_MENU_ITEM_REPLY, text = context.getString(R.string.reply)),
                    OptionsMenuItem(menuId = ID_MENU_ITEM_REPLY_ALL, text = context.getString(R.string.reply_all)),
                    OptionsMenuItem(menuId = ID_MENU_ITEM_FORWARD, text = context.getString(R.string.forward)),
                    OptionsMenuItem(menuId = ID_MENU_ITEM_CREATE_TASK, text = context.getString(R.string.create_task))
                )
                if (model.canRemoveMessage) {
                    items += OptionsMenuItem(
                        menuId = ID_MENU_ITEM_DELETE,
                        textColor = R.color.cpv_text_error,
                        text = context.getString(R.string.delete)
                    )
                }
                adapter.acceptItems(items)
                // Redraws every row after the new list is handed over.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)
        // Each row's menuId is mapped back to its event using the same constants that built the
        // rows.
        adapter.setItemClickListener { item ->
            uiEvents.accept(
                when (item.menuId) {
                    ID_MENU_ITEM_REPLY -> UiEvent.ReplyClicked
                    ID_MENU_ITEM_REPLY_ALL -> UiEvent.ReplyAllClicked
                    ID_MENU_ITEM_FORWARD -> UiEvent.ForwardClicked
                    ID_MENU_ITEM_CREATE_TASK -> UiEvent.CreateTaskClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                    else -> throw IllegalArgumentException()
                }
            )
        }
        fragment.setAdapter(adapter)
        fragment.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // The isVisible checks keep a repeated true from showing the sheet twice, and keep a false
        // from dismissing a sheet that isn't up.
        states.map { it.isOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { isVisible ->
                if (isVisible && !fragment.isVisible) {
                    // TAG_OPTIONS_MENU names the sheet inside the activity's fragment manager.
                    fragment.show(activity.supportFragmentManager, TAG_OPTIONS_MENU)
                } else if (!isVisible && fragment.isVisible) {
                    fragment.dismiss()
                }
            }
            .addTo(disposeBag)
        // Reports the dismissal, so the state lets the sheet open again.
        fragment.setCancelListener { uiEvents.accept(UiEvent.OptionsMenuCanceled) }
    }

    /**
     * Used for the sender text, the avatar and the receivers: a non-empty name wins, otherwise
     * externalId.
     */
    private fun ParticipantEntity.displayName(): String = name.takeIf { it.isNotEmpty() } ?: externalId

    /**
     * sentDate is the raw string handed to formatDate. error drives the snackbar, while
     * hasDataError drives the loading-error text.
     */
    data class ViewModel(
        val subject: String,
        val sentDate: String,
        val message: String,
        val sender: ParticipantEntity?,
        val participants: List<ParticipantEntity>,
        val attachments: List<AttachmentItem>,
        val isImportant: Boolean,
        val isOptionsMenuVisible: Boolean,
        val canRemoveMessage: Boolean,
        val isLoadingAttachment: Boolean,
        val isLoading: Boolean,
        val hasDataError: Boolean,
        val error: Throwable?
    )

    /**
     * Sources of these events: BackClicked from the toolbar, OptionsMenuClicked from its menu, the
     * five action events from the options sheet rows, OptionsMenuCanceled when the sheet is
     * cancelled, ImportantClicked from the star and ShowAttachmentClicked from an attachment row.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object ImportantClicked : UiEvent()
        class ShowAttachmentClicked(val attachment: AttachmentEntity) : UiEvent()
        object ReplyClicked : UiEvent()
        object ReplyAllClicked : UiEvent()
        object ForwardClicked : UiEvent()
        object CreateTaskClicked : UiEvent()
        object DeleteClicked : UiEvent()
    }

    /**
     * Wraps an attachment so that it can be a HeterogeneousAdapter row.
     */
    data class AttachmentItem(val attachment: AttachmentEntity) : HeterogeneousAdapter.Item

    /**
     * The string ids tie each options row to its event in the click listener.
     */
    private companion object {
        const val TAG_OPTIONS_MENU = "tag:options_menu"

        const val ID_MENU_ITEM_REPLY = "id:menu_item_reply"
        const val ID_MENU_ITEM_REPLY_ALL = "id:menu_item_reply_all"
        const val ID_MENU_ITEM_FORWARD = "id:menu_item_forward"
        const val ID_MENU_ITEM_CREATE_TASK = "id:menu_item_create_task"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"

        const val AVATAR_CORNER_RADIUS = 8
    }
}
