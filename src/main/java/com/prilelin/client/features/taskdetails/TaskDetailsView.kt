/*
 * Renders a task's details screen from a stream of ViewModel states and turns the user's taps,
 * menu choices and typing into UiEvent values pushed to uiEvents. bindViews looks up each view in
 * the layout that createView inflated and assigns it to a delegated property. That property's
 * onSet block subscribes the view to states and routes its input to uiEvents. The form rows come
 * from FormAdapter and are wired by the internal configure*Item methods, each tying one row
 * delegate to a slice of the state. The two bottom-sheet menus and the error snackbar open and
 * close when boolean and error fields of the state change, not directly from clicks. Every
 * subscription is added to disposeBag.
 */
package com.prilelin.client.features.taskdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.inputmethod.EditorInfo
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
import com.prilelin.client.common.platform.didSet as baseBind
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
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ShortContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.errors.PrivateContactError
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.BackClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.CommentDraftChanged
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.CommentOptionsMenuCanceled
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.CommentOptionsMenuClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.CompleteClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.DeleteClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.DeleteCommentClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.EditClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.EditCommentClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.ImportantClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.OptionsMenuCanceled
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.OptionsMenuClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.SendCommentClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.ShowContactClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.ShowDealClicked
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent.ShowNewDealClicked
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit

/**
 * activity supplies the support action bar and the drawables for the name row, and fragmentManager
 * hosts both bottom-sheet menus.
 */
class TaskDetailsView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager,
) : MviCoreView<TaskDetailsView.UiEvent, TaskDetailsView.ViewModel>(), HasMenu {

    //region Toolbar
    private var toolbar: Toolbar by baseBind(
            onSet = {
                activity.setSupportActionBar(it)
                it.title = it.resources.getString(R.string.task_details)
                it.navigationClicks()
                        .map { BackClicked }
                        .subscribe(uiEvents).addTo(disposeBag)
                it.itemClicks()
                        .map { OptionsMenuClicked }
                        .retry()
                        .subscribe(uiEvents).addTo(disposeBag)
            }
    )
    //endregion

    //region FormView
    internal var formView: RecyclerView by baseBind(
            onSet = {
                it.removeItemDecorations()
                it.addItemDecoration(FormListPaddingDecoration)
                FormAdapter().apply { addTo(disposeBag) }
                        .also { adapter ->
                            // Rows are rebuilt only when a field that decides which rows exist
                            // changes. Every row subscribes to states on its own, so later
                            // changes of its value reach it without a rebuild.
                            states.distinctUntilChanged(FormStateUnchanged)
                                    .subscribe(FormDelegatesUpdater(adapter, this@TaskDetailsView, it))
                                    .addTo(disposeBag)
                        }
                        .let { adapter -> it.adapter = adapter }
            }
    )
    //endregion

    //region Comments Component
    private var listComments: CommentsView by baseBind(
            onSet = { view ->
                states.distinctUntilChanged { previous, current -> previous.comments == current.comments }
                        .subscribe { state ->
                            view.setComments(state.comments, state.currentUserId) { comment ->
                                uiEvents.accept(CommentOptionsMenuClicked(comment))
                            }
                        }
                        .addTo(disposeBag)
            }
    )
    //endregion

    //region Edit Comment
    private var editComment: EditText by baseBind(
            onSet = {
                val editText = it
                val text = editText
                text.textChanges()
                        .debounce(COMMENT_INPUT_DELAY, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { it.toString() }
                        .withLatestFrom(states)
                        .filter { (commentText, state) -> commentText != state.commentDraft }
                        .map { (commentText, _) -> CommentDraftChanged(commentText) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)

                states.map { it.commentDraft }
                        .distinctUntilChanged()
                        .filter { it != text.text.toString() }
                        .subscribe { text.setText(it) }
                        .addTo(disposeBag)

                text.editorActions()
                        .filter { it == EditorInfo.IME_ACTION_SEND }
                        .map { SendCommentClicked(text.text.toString()) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)
            }
    )
    //endregion

    //region Image User Avatar View
    private var imageUserAvatar: AvatarView by baseBind(
            onSet = { view ->
                // The avatar and the name go to setAvatar together, so both are compared.
                states.distinctUntilChanged(UserAvatarStateUnchanged)
                        .subscribe(UserAvatarUpdater(view))
                        .addTo(disposeBag)
            }
    )
    //endregion

    private var textErrorLoading: TextView by baseBind(
            onSet = {
                it.text = it.resources.getString(R.string.error_loading_task)
                states.map { state -> state.isLoadingError }
                        .distinctUntilChanged()
                        .subscribe(it.visibility())
                        .addTo(disposeBag)
            }
    )

    /**
     * With distinctUntilChanged, equal consecutive isLoading values do not re-apply visibility,
     * and RxBinding's visibility consumer maps false to GONE.
     */
    private var groupProgress: Group by baseBind(
            onSet = {
                states.map { state -> state.isLoading }
                        .distinctUntilChanged()
                        .subscribe(it.visibility())
                        .addTo(disposeBag)
            }
    )

    /**
     * Holds the one snackbar currently on screen, or null when none is shown. Only
     * configureNotifications and onPause replace or clear it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * attachToRoot is false, so container only supplies layout parameters and the caller attaches
     * the returned view.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_activity_details, container, false)
    }

    /**
     * Each assignment runs that property's onSet wiring, so one call to bindViews subscribes every
     * view once. A second call adds a second set of subscriptions and builds two new dialog
     * fragments.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_activitydetails)
        formView = rootView.findViewById(R.id.recyclerview_activitydetails_form)
        listComments = rootView.findViewById(R.id.commentsview_activitydetails_comments)
        imageUserAvatar = rootView.findViewById(R.id.imageview_activitydetails_user_avatar)
        editComment = rootView.findViewById(R.id.editview_activitydetails_edit_comment)
        textErrorLoading = rootView.findViewById(R.id.textview_activitydetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_activitydetails_loading)

        // The snackbar is anchored on rootView, and isShown inside the handler refers to rootView.
        rootView.configureNotifications()

        rootView.context.configureOptionsMenu()
        rootView.context.configureCommentOptionsMenu()
    }

    /**
     * Whichever item of this menu is clicked, the toolbar's itemClicks mapping reports it only as
     * OptionsMenuClicked. The choice between edit and delete is made later in the bottom sheet.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment that still has a view.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        // configureNotifications reacts only to a change of the error value. The same error that
        // was showing therefore does not come back after resume unless error changes first.
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Shows at most one indefinite snackbar, and only when the error value changes.
     * DataLoadingError never produces a snackbar, and nothing is shown while this view is not on
     * screen. If the chain yields nothing, the elvis branch runs. That happens when the error
     * cleared, is a DataLoadingError or the view is hidden. In that branch any current snackbar is
     * dismissed and the field reset. A different error arriving while one is visible replaces
     * the old snackbar.
     */
    private fun View.configureNotifications() =
            states.distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
                    .subscribe { viewModel ->
                        viewModel.error
                                ?.takeIf { it !is DataLoadingError && isShown }
                                ?.let { error ->
                                    notificationsError?.dismiss()
                                    // PrivateContactError is tested before AppError, so it gets
                                    // its fixed message even if it is also an AppError. Other
                                    // AppErrors show their own messageError, and any other
                                    // Throwable gets the generic text.
                                    notificationsError = Snackbar.make(
                                            this,
                                            when (error) {
                                                is PrivateContactError -> resources.getString(R.string.contact_is_private_error)
                                                is AppError -> error.messageError
                                                else -> resources.getString(R.string.something_went_wrong_error)
                                            },
                                            Snackbar.LENGTH_INDEFINITE
                                    ).apply { show() }
                                }
                                ?: notificationsError?.dismiss()
                                .also { notificationsError = null }
                    }
                    .addTo(disposeBag)

    /**
     * Builds the task's edit/delete bottom sheet once. Its adapter, click mapping and visibility
     * subscription all live as long as disposeBag.
     */
    private fun Context.configureOptionsMenu() {
        val fragment = ListBottomDialogFragment()
        val adapter = IconedTextAdapter<OptionsMenuItem>()

        adapter.acceptItems(
                listOf(
                        OptionsMenuItem(ID_MENU_ITEM_EDIT, null, resources.getString(R.string.edit)),
                        OptionsMenuItem(ID_MENU_ITEM_DELETE, null, resources.getString(R.string.delete), R.color.cpv_text_error)
                )
        )
        // Each item is identified by its menuId string, not by its position, so reordering the
        // list does not change which event is sent.
        adapter.setItemClickListener {
            uiEvents.accept(
                    when (it.menuId) {
                        ID_MENU_ITEM_EDIT -> EditClicked
                        ID_MENU_ITEM_DELETE -> DeleteClicked
                        else -> throw IllegalArgumentException()
                    }
            )
        }
        fragment.setAdapter(adapter)

        // The arguments 16 and 0 are the padding values handed to the decoration.
        fragment.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // Only transitions of optionsMenuVisible reach the subscriber. For example, the sequence
        // false, true, true, false shows the sheet once and dismisses it once. The isVisible
        // checks stop a second show or a dismiss of a sheet that is already hidden.
        states.map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !fragment.isVisible) {
                        // The tag lets fragmentManager hold this sheet apart from the comment
                        // sheet.
                        fragment.show(fragmentManager, TAG_OPTIONS_MENU)
                    } else if (!visible && fragment.isVisible) {
                        fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

        // When the user cancels the sheet, OptionsMenuCanceled reports it. If the state kept
        // optionsMenuVisible true, distinctUntilChanged would filter the next true and the sheet
        // could not reopen.
        fragment.setCancelListener { uiEvents.accept(OptionsMenuCanceled) }
    }

    /**
     * Same pattern as configureOptionsMenu, but for a single comment. Its list holds only the
     * delete item, and its visibility follows commentOptionsMenuVisible.
     */
    private fun Context.configureCommentOptionsMenu() {
        val fragment = ListBottomDialogFragment()
        val adapter = IconedTextAdapter<OptionsMenuItem>()

        adapter.acceptItems(
                listOf(
                        OptionsMenuItem(ID_MENU_ITEM_DELETE, null, resources.getString(R.string.delete), R.color.cpv_text_error)
                )
        )
        // ID_MENU_ITEM_DELETE is shared with the task menu. The event it yields depends on which
        // adapter was clicked: here it is DeleteCommentClicked.
        adapter.setItemClickListener {
            uiEvents.accept(
                    when (it.menuId) {
                        ID_MENU_ITEM_EDIT -> EditCommentClicked
                        ID_MENU_ITEM_DELETE -> DeleteCommentClicked
                        else -> throw IllegalArgumentException()
                    }
            )
        }
        fragment.setAdapter(adapter)

        fragment.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // As with the task menu, only changes of the flag show or dismiss the sheet.
        states.map { it.commentOptionsMenuVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !fragment.isVisible) {
                        fragment.show(fragmentManager, TAG_COMMENT_OPTIONS_MENU)
                    } else if (!visible && fragment.isVisible) {
                        fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

        // Reports a user cancel so the state can drop commentOptionsMenuVisible. Otherwise a later
        // true would be filtered out.
        fragment.setCancelListener { uiEvents.accept(CommentOptionsMenuCanceled) }
    }

    /**
     * Wires the title row: the capitalized name as its text, a checkbox icon at the start for
     * completion, and a star icon at the end for importance. Both icon clicks become events. The
     * delegate itself is returned so the caller can place it in the form.
     */
    internal fun configureNameItem(delegate: TextItemDelegate): TextItemDelegate = with(delegate) {
        // capitalize upper-cases only the first character, so "call client" is shown as "Call
        // client".
        states.map { it.name.capitalize() }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

        // When getDrawable returns null, nothing is pushed and the previous icon stays.
        states
                .map { it.isCompleted }
                .distinctUntilChanged()
                .subscribe { isCompleted ->
                    ContextCompat.getDrawable(
                            activity,
                            if (isCompleted) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                    )
                            ?.let { startDrawables.accept(it) }
                }
                .addTo(disposeBag)
        // The completion time is read when the icon is clicked, not when the state last changed.
        startIconClicks
                .map { CompleteClicked(getCurrentIsoDateTime()) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // A yellow star marks an important task and a grey star an ordinary one, switched only
        // when isImportant changes.
        states
                .map { it.isImportant }
                .distinctUntilChanged()
                .subscribe { isImportant ->
                    ContextCompat.getDrawable(
                            activity,
                            if (isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
                    )
                            ?.let { endDrawables.accept(it) }
                }
                .addTo(disposeBag)
        // The event carries no value. Deciding the new importance is left to whoever consumes
        // ImportantClicked.
        endIconClicks
                .map { ImportantClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        return this
    }

    internal fun configureDescriptionItem(delegate: TextItemDelegate): TextItemDelegate = with(delegate) {
        // Equal consecutive descriptions are filtered, so the row is only re-fed when the text
        // really changes.
        states.map { it.description }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        return this
    }

    /**
     * With no assignee, both parts of the pair fall back to empty strings, giving ("", ""). The
     * trailing let returns the delegate as the function's result.
     */
    internal fun configureAssignedToItem(delegate: UserItemDelegate): UserItemDelegate = with(delegate) {
            states.map { it.assignedTo?.fullName.orEmpty() to it.assignedTo?.avatarUrl.orEmpty() }
                    .distinctUntilChanged()
                    .subscribe(values)
                    .addTo(disposeBag)
                    .let { this }
    }

    internal fun configureDueDateItem(delegate: TextItemDelegate, context: Context): TextItemDelegate = with(delegate) {
        // When formatDateTime returns null, the row shows the no-due-date string from context
        // instead.
        states.map { formatDateTime(it.dueDate) ?: context.getString(R.string.no_due_date) }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        return this
    }

    /**
     * Feeds one list that mixes saved deals and new deals, and turns taps on either kind into the
     * matching show event.
     */
    internal fun configureDealsItem(delegate: DealsItemDelegate): DealsItemDelegate = with(delegate) {
        clicks
                .map { ShowDealClicked(it.activityId) }
                .subscribe(uiEvents).addTo(disposeBag)
        clicksNew
                .map { ShowNewDealClicked(it.activityId) }
                .subscribe(uiEvents).addTo(disposeBag)
        // Only deals and newDeals are compared, so changes to other fields never resend the list.
        states
                .distinctUntilChanged { state1, state2 ->
                    state1.deals == state2.deals
                            && state1.newDeals == state2.newDeals
                }
                .map { state ->
                    state.deals.map { it to null } + state.newDeals.map { null to it }
                }
                .subscribe(values).addTo(disposeBag)
        return this
    }

    /**
     * Only contacts with an id are shown. For example, three related contacts, one without an id,
     * give two entries, and taps send that entry's contactId.
     */
    internal fun configureRelatedContactsItem(delegate: ContactsItemDelegate): ContactsItemDelegate = with(delegate) {
        states.map { state ->
            state.relatedContacts.mapNotNull {
                // takeIf drops contacts whose id is null before the mapping below reads
                // contact.id.
                it.takeIf { it.id != null }?.let { contact ->
                    ShortContactEntity(
                            contact.id!!,
                            contact.name,
                            contact.avatarUrl,
                    )
                }
            }
        }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        // Each row click carries the id of the tapped contact into ShowContactClicked.
        clicks.map { ShowContactClicked(it.contactId) }
                .subscribe(uiEvents).addTo(disposeBag)
        return this
    }

    internal fun configureTagsItem(delegate: TagsItemDelegate): TagsItemDelegate = with(delegate) {
        // A tag with no name is shown as an empty string rather than being dropped, so the number
        // of tags is kept.
        states.map { state ->
            state.tags.map { it.tagName.orEmpty() }
        }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        return this
    }

    /**
     * The immutable state the screen renders. Being a data class, its lists and fields are
     * compared by equals in each distinctUntilChanged above. error is a Throwable, which compares
     * by identity, so a new instance of the same error type still counts as a change.
     */
    data class ViewModel(
            val name: String,
            val description: String,
            val dueDate: String?,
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
            val error: Throwable?,
    )

    /**
     * Every input this view can report. The objects carry no data, and the classes carry the value
     * the consumer needs.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object OptionsMenuClicked : UiEvent()
        /**
         * completedTime is the ISO string from getCurrentIsoDateTime taken at click time.
         */
        class CompleteClicked(val completedTime: String) : UiEvent()
        object ImportantClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object EditClicked : UiEvent()
        object DeleteClicked : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        class ShowDealClicked(val activityId: String) : UiEvent()
        class ShowNewDealClicked(val activityId: String) : UiEvent()
        /**
         * Sent when the keyboard's send action fires, carrying the text in the field at that
         * moment.
         */
        class SendCommentClicked(val commentText: String) : UiEvent()
        /**
         * Sent only after typing pauses for COMMENT_INPUT_DELAY and the text differs from the
         * state's commentDraft. The reverse path writes commentDraft into the field only when it
         * differs from the current text, so the two directions do not feed each other.
         */
        class CommentDraftChanged(val commentText: String) : UiEvent()
        /**
         * Carries the tapped comment so a later edit or delete knows which comment is meant.
         */
        class CommentOptionsMenuClicked(val comment: CommentEntity) : UiEvent()
        object CommentOptionsMenuCanceled : UiEvent()
        object EditCommentClicked : UiEvent()
        object DeleteCommentClicked : UiEvent()
    }

    internal companion object {
        /**
         * Fragment tags under which fragmentManager shows the task menu and the comment menu.
         */
        const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_COMMENT_OPTIONS_MENU = "tag:comment_options_menu"
        /**
         * Item ids compared against menuId in the click listeners of both menus.
         */
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        /**
         * Debounce in milliseconds for comment typing. For example, typing "ok" within 300 ms
         * produces one CommentDraftChanged carrying "ok".
         */
        const val COMMENT_INPUT_DELAY = 300L
        const val AVATAR_CORNER_RADIUS = 6
        const val AVATAR_TEXT_SIZE = 13
    }

}
