/*
 * Renders a call's details screen in the MVI pattern. It inflates the layout, subscribes each
 * widget to the shared states stream, and turns toolbar, form, comment and menu interactions into
 * UiEvent values pushed into uiEvents. Each widget field uses the ObservableProperty delegate, so
 * assigning it in bindViews both stores the view and wires its subscriptions, all collected in
 * disposeBag. The internal configure…Item methods bind one ViewModel field to a form row's values
 * and map that row's clicks to events, then return the same row. Two bottom sheets and an error
 * snackbar open and close from the state's flags and error, and distinctUntilChanged limits each
 * reaction to actual changes.
 */
package com.prilelin.client.features.calldetails

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.editorActions
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.CommentsView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDateFullDay
import com.prilelin.client.domain.datetime.getPhoneCallFormattedDuration
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ShortContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * activity is used to install the toolbar as the action bar and to load drawables; fragmentManager
 * hosts the two bottom sheets.
 */
class CallDetailsView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<CallDetailsView.UiEvent, CallDetailsView.ViewModel>(), HasMenu {

    internal companion object {
        /**
         * Debounce window for comment typing: text reaches the draft pipeline only after 300 ms
         * without a further change, so typing quickly yields one candidate draft rather than one
         * per keystroke.
         */
        private const val COMMENT_INPUT_DELAY: Long = 300 // ms
        const val AVATAR_CORNER_RADIUS = 6
        const val AVATAR_TEXT_SIZE = 13
        /**
         * Fragment tags under which the two bottom sheets are shown through fragmentManager.
         */
        private const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        private const val TAG_COMMENT_OPTIONS_MENU = "tag:comment_options_menu"
        /**
         * Menu ids matched by the sheet click listeners; an id missing from a listener's when
         * branches throws IllegalArgumentException.
         */
        private const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        private const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
    }

    // The state handlers, selectors and mappers the views below bind through; each is one of
    // this package's binder classes.
    private val formStatesComparator = FormFieldsEquality
    private fun formStateHandler(formAdapter: FormAdapter, view: CallDetailsView, recyclerView: RecyclerView) =
        FormDelegatesUpdater(formAdapter, view, recyclerView)
    private val commentsStatesComparator = CommentsStateEquality
    private fun commentsStateHandler(view: CallDetailsView, commentsView: CommentsView) =
        CommentsListUpdater(view, commentsView)
    private val commentDraftMapper = CommentTextToString
    private val draftChangeFilter = CommentDraftDiffers
    private val draftChangeToEvent = CommentDraftChangedEvent
    private fun editCommentDraftWriter(editText: EditText) = EditTextSetTextRef(editText)
    private val editCommentDraftSelector = CommentDraftSelector
    private fun editCommentDraftFilter(editText: EditText) = TextDiffersFromEditText(editText)
    private val editorActionFilter = IsSendEditorAction
    private fun editorActionToEvent(editText: EditText) = SendCommentClickMapper(editText)
    private val avatarStatesComparator = AvatarStateEquality
    private fun avatarStateHandler(avatarView: AvatarView) = AvatarBinder(avatarView)
    private val avatarUrlSelector = HasAvatarOrName
    private fun avatarUrlHandler(avatarView: AvatarView) = AvatarVisibilitySetter(avatarView)
    private val errorLoadingVisibilitySelector = IsErrorWithoutLoading
    private val groupProgressSelector = IsLoadingSelector

    /**
     * View's UI related (view-specific) events.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object EditClicked : UiEvent()
        object DeleteClicked : UiEvent()

        object CommentOptionsMenuCanceled : UiEvent()
        object EditCommentClicked : UiEvent()
        object DeleteCommentClicked : UiEvent()

        object ImportantClicked : UiEvent()
        class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        class SendCommentClicked(val commentText: String) : UiEvent()
        class CommentDraftChanged(val commentText: String) : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        class ShowDealClicked(val activityId: String) : UiEvent()
        class ShowNewDealClicked(val activityId: String) : UiEvent()
        class CompleteClicked(val completedTime: String) : UiEvent()

        class CommentOptionsMenuClicked(val comment: CommentEntity) : UiEvent()
    }

    /**
     * Model of view-state.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val dueDate: String,
        val duration: Long,
        val phoneNumber: String,
        val resolution: CallResolution,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val deals: List<DealEntity>,
        val newDeals: List<NewDealEntity>,
        val tags: List<TagEntity>,
        val isCompleted: Boolean,
        val isImportant: Boolean,
        val comments: List<CommentEntity>,
        val commentDraft: String,
        val currentUserName: String,
        val currentUserAvatar: String,
        val currentUserId: String,
        val optionsMenuVisible: Boolean,
        val commentOptionsMenuVisible: Boolean,
        val isLoading: Boolean,
        val isLoadingError: Boolean,
        val error: Throwable?
    )

    /**
     * The snackbar currently on screen, kept so that the next error, a cleared error or onPause
     * can dismiss it; null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Inflates without attaching (attachToRoot false); the caller adds the returned view to the
     * container.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_activity_details, container, false)
    }

    /**
     * Each assignment below runs that property's setup block at once, so every widget is
     * subscribed to states by the time this returns; the notification and menu setup that follows
     * needs only the root view and its context.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_activitydetails)
        formView = rootView.findViewById(R.id.recyclerview_activitydetails_form)
        listComments = rootView.findViewById(R.id.commentsview_activitydetails_comments)
        imageUserAvatar = rootView.findViewById(R.id.imageview_activitydetails_user_avatar)
        editComment = rootView.findViewById(R.id.editview_activitydetails_edit_comment)
        textErrorLoading = rootView.findViewById(R.id.textview_activitydetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_activitydetails_loading)

        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
        configureCommentOptionsMenu(rootView.context)
    }

    /**
     * The toolbar's item-click stream maps only menuitem_more_options; any other item from this
     * menu makes that stream error and resubscribe.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    /**
     * The safe calls skip hiding the keyboard when the owner is not a Fragment or has no view; the
     * snackbar is dropped so it does not outlive the paused screen, and a later change of error
     * builds a new one.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    private var toolbar by ObservableProperty<Toolbar> { value ->
        activity.setSupportActionBar(value)
        value.title = value.resources.getString(R.string.call_details)
        value.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // An unknown item id throws inside map, which ends the stream with an error; retry
        // resubscribes to itemClicks, so later clicks still reach uiEvents and the error never
        // reaches the subscriber.
        value.itemClicks()
            .map {
                when (it.itemId) {
                    R.id.menuitem_more_options -> UiEvent.OptionsMenuClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Reading formView inside this block returns the new value because the delegate stores it
     * before calling the block. Old decorations are removed first so a second assignment does not
     * stack padding, and the adapter is attached only after the state subscription exists.
     */
    internal var formView: RecyclerView by ObservableProperty<RecyclerView> { value ->
        formView.removeItemDecorations()
        formView.addItemDecoration(FormListPaddingDecoration)
        val formAdapter = FormAdapter().also { it.addTo(disposeBag) }
        // States that formStatesComparator counts as equal to the previous one are dropped before
        // they reach the updater.
        states
            .distinctUntilChanged(formStatesComparator)
            .subscribe(
                formStateHandler(
                    formAdapter,
                    this,
                    formView
                )
            )
            .addTo(disposeBag)
        formView.adapter = formAdapter
    }

    private var listComments by ObservableProperty<CommentsView> { value ->
        states.distinctUntilChanged(commentsStatesComparator)
            .subscribe(commentsStateHandler(this, value))
            .addTo(disposeBag)
    }

    /**
     * User text is debounced, and debounce emits on a background scheduler by default, so
     * observeOn returns to the main thread before the text is paired with the latest state. A
     * CommentDraftChanged event is sent only when draftChangeFilter accepts that text-and-state
     * pair.
     */
    private var editComment: EditText by ObservableProperty<EditText> { value ->
        value.textChanges()
            .debounce(COMMENT_INPUT_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map(commentDraftMapper)
            .withLatestFrom(states)
            .filter(draftChangeFilter)
            .map(draftChangeToEvent)
            .subscribe(uiEvents)
            .addTo(disposeBag)

        val writeNewCommentDraft = editCommentDraftWriter(value)

        // The opposite direction: the state's draft is deduplicated, then checked by a filter
        // built for this same EditText before being written into it, so the two flows are kept
        // from feeding each other.
        states
            .map(editCommentDraftSelector)
            .distinctUntilChanged()
            .filter(editCommentDraftFilter(value))
            .subscribe(writeNewCommentDraft)
            .addTo(disposeBag)

        // Editor actions that pass editorActionFilter become events through a mapper built for
        // this EditText.
        value.editorActions()
            .filter(editorActionFilter)
            .map(editorActionToEvent(value))
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Two independent subscriptions: one rebinds the avatar when the comparator sees a change, the
     * other passes the selector's result to the visibility setter only when that result changes.
     */
    private var imageUserAvatar by ObservableProperty<AvatarView> { value ->
        states.distinctUntilChanged(avatarStatesComparator)
            .subscribe(avatarStateHandler(value))
            .addTo(disposeBag)
        states.map(avatarUrlSelector)
            .distinctUntilChanged()
            .subscribe(avatarUrlHandler(value))
            .addTo(disposeBag)
    }

    /**
     * As with formView, reading textErrorLoading here returns value. The text is set once, and
     * only visibility follows state: true shows the view, false sets it GONE.
     */
    private var textErrorLoading: TextView by ObservableProperty<TextView> { value ->
        textErrorLoading.text = value.resources.getString(R.string.error_loading_call)
        states.map(errorLoadingVisibilitySelector)
            .distinctUntilChanged()
            .subscribe(value.visibility())
            .addTo(disposeBag)
    }

    /**
     * The same boolean-to-visibility binding drives the loading group, so all of its views show
     * and hide together.
     */
    private var groupProgress by ObservableProperty<Group> { value ->
        states.map(groupProgressSelector)
            .distinctUntilChanged()
            .subscribe(value.visibility())
            .addTo(disposeBag)
    }

    private fun configureNotifications(view: View) {
        // Only a change in error reaches this block. A DataLoadingError never gets a snackbar. A
        // new error that arrives while a snackbar is already shown replaces it. A null error
        // dismisses it.
        states.distinctUntilChanged { o, n ->
            o.error == n.error
        }.subscribe { viewModel ->
            viewModel.error?.let {
                val dataError = it as? DataLoadingError
                // A snackbar is made only for an error that is not a DataLoadingError while the
                // root view is shown. Otherwise control falls through to the dismissal below, so a
                // loading error also clears a snackbar left from an earlier error.
                if (dataError == null && view.isShown) {
                    // An AppError supplies its own text, a permission error uses its string
                    // resource, and any other Throwable gets the generic message.
                    val messageError = when (it) {
                        is AppError -> it.messageError
                        is CallPhonePermissionRequiredError ->
                            view.resources.getString(R.string.call_phone_permissions_required_error)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE keeps the bar until it is dismissed here or in onPause;
                    // the early return skips the clearing below, so the reference stays set.
                    Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE).let {
                        it.show()
                        notificationsError = it
                    }
                    return@subscribe
                }
            }

            // Reached for a null error, a DataLoadingError, or a view that is not shown.
            notificationsError?.dismiss()
            notificationsError = null
        }.addTo(disposeBag)
    }

    /**
     * The sheet is built once and lists Edit and Delete. A click maps the item's menuId to
     * EditClicked or DeleteClicked and pushes the result into uiEvents.
     */
    private fun configureOptionsMenu(context: Context) {
        val optionsMenu =
            ListBottomDialogFragment().apply { setAdapter(
                IconedTextAdapter<OptionsMenuItem>().apply {
                    acceptItems(listOf(
                        OptionsMenuItem(
                            menuId = ID_MENU_ITEM_EDIT,
                            text = context.resources.getString(R.string.edit)
                        ),
                        OptionsMenuItem(
                            menuId = ID_MENU_ITEM_DELETE,
                            text = context.resources.getString(R.string.delete),
                            textColor = R.color.cpv_text_error
                        )
                    ))
                    setItemClickListener { item ->
                        val uiEvent = when (item.menuId) {
                            ID_MENU_ITEM_EDIT -> UiEvent.EditClicked
                            ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                            else -> throw IllegalArgumentException()
                        }
                        uiEvents.accept(uiEvent)
                    }
                }
            ) }
        optionsMenu.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // The isVisible checks stop a show on an already open sheet and a dismiss on a closed one;
        // a flag going true, false, true opens it twice.
        states.map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { menuVisible ->
                if (menuVisible && !optionsMenu.isVisible) {
                    optionsMenu.show(fragmentManager, TAG_OPTIONS_MENU)
                } else if (!menuVisible && optionsMenu.isVisible) {
                    optionsMenu.dismiss()
                }
            }
            .addTo(disposeBag)

        // A user closing the sheet is reported as OptionsMenuCanceled; while the state's flag
        // stays true, distinctUntilChanged emits nothing, so the sheet does not reopen by itself.
        optionsMenu.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }
    }

    /**
     * Same pattern for the per-comment sheet, which lists only Delete; it follows
     * commentOptionsMenuVisible and reports a user close as CommentOptionsMenuCanceled.
     */
    private fun configureCommentOptionsMenu(context: Context) {
        val commentOptionsMenu = ListBottomDialogFragment().apply { setAdapter(
            IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_DELETE,
                        text = context.resources.getString(R.string.delete),
                        textColor = R.color.cpv_text_error
                    )
                ))
                setItemClickListener { item ->
                    val uiEvent = when (item.menuId) {
                        ID_MENU_ITEM_EDIT -> UiEvent.EditCommentClicked
                        ID_MENU_ITEM_DELETE -> UiEvent.DeleteCommentClicked
                        else -> throw IllegalArgumentException()
                    }
                    uiEvents.accept(uiEvent)
                }
            }
        ) }
        commentOptionsMenu.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states.map { it.commentOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { menuVisible ->
                if (menuVisible && !commentOptionsMenu.isVisible) {
                    commentOptionsMenu.show(fragmentManager, TAG_COMMENT_OPTIONS_MENU)
                } else if (!menuVisible && commentOptionsMenu.isVisible) {
                    commentOptionsMenu.dismiss()
                }
            }
            .addTo(disposeBag)

        commentOptionsMenu.setCancelListener {
            uiEvents.accept(UiEvent.CommentOptionsMenuCanceled)
        }
    }

    /**
     * capitalize upper-cases only the first character, so "call back" shows as "Call back".
     */
    internal fun configureNameItem(nameItem: TextItemDelegate): TextItemDelegate {
        states.map { it.name.capitalize() }
            .distinctUntilChanged()
            .subscribe(nameItem.values)
            .addTo(disposeBag)
        states.map { it.isImportant }
            .distinctUntilChanged()
            .subscribe {
                // isImportant picks the yellow or grey star, and a tap on the row's end icon
                // becomes ImportantClicked.
                val resId = if (it) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
                // If the drawable cannot be loaded, this state is skipped and the icon keeps its
                // last value.
                val start = ContextCompat.getDrawable(activity, resId) ?: return@subscribe
                nameItem.endDrawables.accept(start)
            }
            .addTo(disposeBag)
        nameItem.endIconClicks
            .map { UiEvent.ImportantClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        return nameItem
    }

    internal fun configureDueDateItem(dueDateItem: TextItemDelegate): TextItemDelegate {
        // Reruns only when duration or dueDate changes. With duration 0 the text is just the
        // formatted date. With a positive duration, the formatted duration and a trailing space
        // come first in bold, because the span covers from start to the length after that append.
        // If formatDateFullDay returns null, an empty string is appended. SpannedString makes an
        // immutable copy of the builder.
        states.distinctUntilChanged { o, n ->
            o.duration == n.duration &&
            o.dueDate == n.dueDate
        }.map {
            SpannableStringBuilder().apply {
                it.duration.takeIf { it > 0 }?.let {
                    val span = StyleSpan(Typeface.BOLD)
                    val start = length
                    append(getPhoneCallFormattedDuration(it) + " ")
                    setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                append(formatDateFullDay(it.dueDate) ?: "")
            }.let(::SpannedString)
        }
        .subscribe(dueDateItem.values)
        .addTo(disposeBag)
        return dueDateItem
    }

    internal fun configureAssignedToItem(assignedToItem: UserItemDelegate): UserItemDelegate {
        // A null assignedTo yields the pair ("", ""), so the row is blanked rather than skipped;
        // pairs compare by value in distinctUntilChanged.
        states.map { it.assignedTo?.fullName.orEmpty() to it.assignedTo?.avatarUrl.orEmpty() }
            .distinctUntilChanged()
            .subscribe(assignedToItem.values)
            .addTo(disposeBag)
        return assignedToItem
    }

    internal fun configureDescriptionItem(descriptionItem: TextItemDelegate): TextItemDelegate {
        states.map { it.description }
            .distinctUntilChanged()
            .subscribe(descriptionItem.values)
            .addTo(disposeBag)
        return descriptionItem
    }

    internal fun configureRelatedContactsItem(relatedContactsItem: ContactsItemDelegate): ContactsItemDelegate {
        // Contacts whose id is null are dropped, so three related contacts with one missing id
        // give two ShortContactEntity values.
        states
            .map { it.relatedContacts.mapNotNull { ShortContactEntity(it.id ?: return@mapNotNull null, it.name, it.avatarUrl) } }
            .distinctUntilChanged()
            .subscribe(relatedContactsItem.values)
            .addTo(disposeBag)
        relatedContactsItem.clicks
            .map { UiEvent.ShowContactClicked(it.contactId) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        return relatedContactsItem
    }

    internal fun configurePhoneItem(phoneItem: TextItemDelegate): TextItemDelegate {
        // The string emitted by the row's valueClicks is sent as the number in PhoneNumberClicked.
        phoneItem.valueClicks
            .map { UiEvent.PhoneNumberClicked(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.phoneNumber }
            .distinctUntilChanged()
            .subscribe(phoneItem.values)
            .addTo(disposeBag)
        return phoneItem
    }

    internal fun configureTagsItem(tagsItem: TagsItemDelegate): TagsItemDelegate {
        // A null tagName becomes an empty string, so the list keeps one entry per tag.
        states.map { it.tags.map { it.tagName.orEmpty() } }
            .distinctUntilChanged()
            .subscribe(tagsItem.values)
            .addTo(disposeBag)
        return tagsItem
    }

    internal fun configureDealsItem(dealsItem: DealsItemDelegate): DealsItemDelegate {
        dealsItem.clicks
            .map { UiEvent.ShowDealClicked(it.activityId) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        dealsItem.clicksNew
            .map { UiEvent.ShowNewDealClicked(it.activityId) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Existing deals come first, each paired with null, then new deals with null in first
        // place. For example, deals [A, B] and newDeals [N] give [(A, null), (B, null), (null,
        // N)].
        states.distinctUntilChanged { o, n ->
            o.deals == n.deals &&
            o.newDeals == n.newDeals
        }.map {
            it.deals.map { it to null } +
                       it.newDeals.map { null to it }
        }
        .subscribe(dealsItem.values)
        .addTo(disposeBag)

        return dealsItem
    }
}

/**
 * Delegate that must be assigned before it is read and runs [onSet] with every assigned view.
 */
private inline fun <T : Any> ObservableProperty(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment.
        private var value: T? = null

        // Reading before any assignment throws IllegalStateException naming the property.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Stored before onSet runs, so the block can read the property through this delegate;
            // each assignment runs onSet again.
            this.value = value
            onSet(value)
        }
    }
