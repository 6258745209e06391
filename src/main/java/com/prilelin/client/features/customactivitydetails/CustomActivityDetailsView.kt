/*
 * Binds the custom activity details screen to an MVI loop: every subscription reads the shared
 * states stream of ViewModel snapshots, and every user action is pushed into uiEvents as a
 * UiEvent. bindViews must run first, once per created view: it finds each widget and assigns it to
 * a subviews property, whose block receives that widget and wires it. It then calls
 * configureNotifications and the two bottom-sheet menu setups. The internal configure*Item methods
 * each take a form row delegate and wire it the same way. Every subscription is added to
 * disposeBag, so all of them share one lifetime.
 */
package com.prilelin.client.features.customactivitydetails

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.getActivityLogoResourceId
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
import com.prilelin.client.common.platform.didSet as subviews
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
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ShortContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit

/**
 * activity is used to install the toolbar as the support action bar and to load drawables.
 * fragmentManager hosts both bottom sheets. HasMenu is met by onCreateOptionsMenu.
 */
class CustomActivityDetailsView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<CustomActivityDetailsView.UiEvent, CustomActivityDetailsView.ViewModel>(),
    HasMenu {

    /**
     * One snapshot of everything this screen renders. Each subscription maps it to the slice it
     * needs and applies distinctUntilChanged, so widgets are touched only when their own slice
     * changes. The two menu flags open and close the bottom sheets, the loading flags drive
     * progress, error text and the toolbar item, and error drives the snackbar.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val activityType: ActivityTypeEntity?,
        val dueDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val relatedDeals: List<DealEntity>,
        val relatedNewDeals: List<NewDealEntity>,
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
     * CompleteClicked carries the current ISO time, read when the icon is clicked. The
     * Show*Clicked events carry the id read from the clicked row item.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object OptionsMenuClicked : UiEvent()
        class CompleteClicked(val completedTime: String) : UiEvent()
        object ImportantClicked : UiEvent()
        class ShowDealClicked(val activityId: String) : UiEvent()
        class ShowNewDealClicked(val activityId: String) : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        object EditClicked : UiEvent()
        object DeleteClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        class CommentDraftChanged(val commentText: String) : UiEvent()
        class SendCommentClicked(val commentText: String) : UiEvent()
        class CommentOptionsMenuClicked(val comment: CommentEntity) : UiEvent()
        object CommentOptionsMenuCanceled : UiEvent()
        object EditCommentClicked : UiEvent()
        object DeleteCommentClicked : UiEvent()
    }

    /**
     * The more-options item is visible only when neither loading nor failed: isLoading=false with
     * isLoadingError=true hides it. findItem can return null while the menu is not yet inflated,
     * so the safe call skips the update then.
     */
    private var toolbar by subviews<Toolbar> { view ->
        activity.setSupportActionBar(view)

        states.map(ActivityTypeNameMapper).distinctUntilChanged().subscribe(ToolbarTitleUpdater(view)).addTo(disposeBag)

        states
                .map { !it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe { isMenuVisible ->
                    view.menu.findItem(R.id.menuitem_more_options)?.isVisible = isMenuVisible
                }
                .addTo(disposeBag)

        // The navigation icon maps to BackClicked; handling it is left to whoever consumes
        // uiEvents.
        view.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Unknown menu items throw; retry keeps the click stream subscribed
        view.itemClicks()
                .map {
                    when (it.itemId) {
                        R.id.menuitem_more_options -> UiEvent.OptionsMenuClicked
                        else -> throw IllegalArgumentException("")
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * Existing decorations are removed before the form padding is added, so binding a view again
     * does not stack padding. The adapter is added to disposeBag, so it shares the lifetime of the
     * subscriptions.
     */
    internal var formView by subviews<RecyclerView> { view ->
        view.removeItemDecorations()
        view.addItemDecoration(FormListPaddingDecoration)

        val adapter = FormAdapter().apply { addTo(disposeBag) }

        // The rows are rebuilt only when a field that adds or removes a row changes. The rows
        // follow every other field through their own subscriptions.
        states
                .distinctUntilChanged(FormStateComparator)
                .subscribe(FormAdapterRefresher(adapter, this@CustomActivityDetailsView, view))
                .addTo(disposeBag)

        view.adapter = adapter
    }

    /**
     * Comments are handed on only when CommentsStateComparator reports a change. The updater also
     * receives this view.
     */
    private var listComments by subviews<CommentsView> { view ->
        states
                .distinctUntilChanged(CommentsStateComparator)
                .subscribe(CommentsUpdater(this@CustomActivityDetailsView, view))
                .addTo(disposeBag)
    }

    /**
     * Typed text is debounced by COMMENT_INPUT_DELAY milliseconds. debounce emits on RxJava's
     * computation scheduler, so observeOn moves the value back to the main thread before it is
     * joined with states and sent as an event. Drafts typed while the screen shows its loading
     * error are dropped.
     */
    private var editComment by subviews<EditText> { editText ->
        editText.textChanges()
                .debounce(COMMENT_INPUT_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .withLatestFrom(states)
                .filter { (_, model) -> !model.isLoadingError }
                .map { (newText, _) -> UiEvent.CommentDraftChanged(newText) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Text equal to what the field already holds is skipped. Without this filter, setText
        // would move the cursor to the start and fire textChanges again, echoing a
        // CommentDraftChanged for the same text.
        states
                .map { it.commentDraft }
                .distinctUntilChanged()
                .filter { it != editText.text.toString() }
                .subscribe { editText.setText(it) }
                .addTo(disposeBag)

        // Only the IME send action sends SendCommentClicked. It takes the field's current text
        // rather than the debounced draft, so characters typed within the last 300 ms are
        // included.
        editText.editorActions()
                .filter { it == EditorInfo.IME_ACTION_SEND }
                .map { UiEvent.SendCommentClicked(editText.text.toString()) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var imageUserAvatar by subviews<AvatarView> { avatarView ->
        // The avatar and the name go to setAvatar together, so both are compared.
        states
                .distinctUntilChanged(AvatarStateComparator)
                .subscribe(AvatarUpdater(avatarView))
                .addTo(disposeBag)
    }

    /**
     * The snackbar currently shown for an error, or null. configureNotifications replaces or
     * dismisses it, and onPause dismisses and clears it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The message is set once. The visibility consumer shows the view for true and hides it for
     * false, following isLoadingError.
     */
    private var textErrorLoading by subviews<TextView> { textView ->
        textView.text = textView.resources.getString(R.string.error_loading_custom_activity)

        states
                .map { it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(textView.visibility())
                .addTo(disposeBag)
    }

    /**
     * The progress group is visible exactly while isLoading is true.
     */
    private var groupProgress by subviews<Group> { group ->
        states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(group.visibility())
                .addTo(disposeBag)
    }

    /**
     * attachToRoot is false because the returned view is attached by the caller, not here.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_activity_details, container, false)

    /**
     * Each findViewById result is cast to its property's widget type. A layout with a different
     * widget type under one of these ids fails at that assignment.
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
     * The inflated menu holds menuitem_more_options, which the toolbar block shows or hides and
     * maps to OptionsMenuClicked.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment that still has a view. Because
     * configureNotifications reacts only when error changes, a dismissed error is not shown again
     * after resume until a different error arrives.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * This reacts only when error changes by equality. It shows an indefinite snackbar for any
     * non-null error other than DataLoadingError, and only while the root view is shown. Every
     * other case, such as null, a DataLoadingError or a hidden view, falls through to the
     * dismissal at the end.
     */
    private fun configureNotifications(view: View) {
        states
                .distinctUntilChanged { a, b -> a.error == b.error }
                .subscribe {
                    if (it.error != null && it.error !is DataLoadingError && view.isShown) {
                        // A new error replaces a snackbar still on screen.
                        notificationsError?.dismiss()

                        // return@subscribe leaves the lambda before the trailing dismissal, so the
                        // snackbar just shown stays on screen.
                        run {
                            // An AppError supplies its own messageError. Any other throwable, for
                            // example an IOException, gets the generic something_went_wrong_error
                            // text.
                            val errorMessage = when (it.error) {
                                is AppError -> it.error.messageError
                                else -> view.resources.getString(R.string.something_went_wrong_error)
                            }
                            notificationsError = Snackbar.make(
                                    view,
                                    errorMessage,
                                    Snackbar.LENGTH_INDEFINITE
                            ).also { it.show() }

                            return@subscribe
                        }
                    }

                    notificationsError?.dismiss()
                    notificationsError = null
                }
                .addTo(disposeBag)
    }

    /**
     * The bottom sheet lists Edit and Delete and maps a clicked item's menuId to EditClicked or
     * DeleteClicked. Whether the sheet is shown is driven by optionsMenuVisible, not by the clicks
     * directly.
     */
    private fun configureOptionsMenu(context: Context) {
        val bottomSheet = ListBottomDialogFragment()

        val adapter = IconedTextAdapter<OptionsMenuItem>().apply {
            acceptItems(listOf(
                    OptionsMenuItem(menuId = ID_MENU_ITEM_EDIT, text = context.resources.getString(R.string.edit)),
                    OptionsMenuItem(menuId = ID_MENU_ITEM_DELETE, text = context.resources.getString(R.string.delete), textColor = R.color.cpv_text_error),
            ))

            setItemClickListener {
                when (it.menuId) {
                    ID_MENU_ITEM_EDIT -> UiEvent.EditClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                    else -> throw IllegalArgumentException()
                }.let(uiEvents::accept)
            }
        }

        bottomSheet.setAdapter(adapter)
        bottomSheet.addItemDecoration(CommonListPaddingDecoration(16, 0))


        // The isVisible checks prevent double actions. true while hidden shows the sheet under
        // TAG_OPTIONS_MENU, and false while visible dismisses it. true while already visible, or
        // false while hidden, does nothing.
        states.map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !bottomSheet.isVisible -> bottomSheet.show(fragmentManager, TAG_OPTIONS_MENU)
                        !it && bottomSheet.isVisible -> bottomSheet.dismiss()
                    }
                }
                .addTo(disposeBag)

        // Canceling must reach the model so it can clear optionsMenuVisible. If the flag stayed
        // true, distinctUntilChanged would swallow the next true and the menu could not be
        // reopened.
        bottomSheet.setCancelListener { uiEvents.accept(UiEvent.OptionsMenuCanceled) }
    }

    /**
     * This works like configureOptionsMenu, with its own fragment tag, with
     * commentOptionsMenuVisible as its flag and with the comment events. Only Delete is listed.
     */
    private fun configureCommentOptionsMenu(context: Context) {
        val bottomSheet = ListBottomDialogFragment()

        val adapter = IconedTextAdapter<OptionsMenuItem>().apply {
            acceptItems(listOf(
                    OptionsMenuItem(menuId = ID_MENU_ITEM_DELETE, text = context.resources.getString(R.string.delete), textColor = R.color.cpv_text_error),
            ))

            setItemClickListener {
                when (it.menuId) {
                    ID_MENU_ITEM_EDIT -> UiEvent.EditCommentClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteCommentClicked
                    else -> throw IllegalArgumentException()
                }.let(uiEvents::accept)
            }
        }

        bottomSheet.setAdapter(adapter)
        bottomSheet.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states.map { it.commentOptionsMenuVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !bottomSheet.isVisible -> bottomSheet.show(fragmentManager, TAG_COMMENT_OPTIONS_MENU)
                        !it && bottomSheet.isVisible -> bottomSheet.dismiss()
                    }
                }
                .addTo(disposeBag)

        bottomSheet.setCancelListener { uiEvents.accept(UiEvent.CommentOptionsMenuCanceled) }
    }

    /**
     * capitalize upper-cases only the first character, so "call client" becomes "Call client". The
     * start icon is a checkbox that follows isCompleted, and the end icon is a star that follows
     * isImportant. If getDrawable returns null, nothing is pushed and the row keeps its previous
     * icon.
     */
    internal fun configureNameItem(item: TextItemDelegate): TextItemDelegate =
            item.apply {
                states
                        .map { it.name.capitalize() }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)

                states
                        .map { it.isCompleted }
                        .distinctUntilChanged()
                        .subscribe { isCompleted ->
                            ContextCompat.getDrawable(
                                    activity,
                                    if (isCompleted) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                            )?.let { startDrawables.accept(it) }
                        }
                        .addTo(disposeBag)

                // The completion time is taken at click time, so each click carries a fresh
                // timestamp.
                startIconClicks
                        .map { UiEvent.CompleteClicked(getCurrentIsoDateTime()) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)

                states
                        .map { it.isImportant }
                        .distinctUntilChanged()
                        .subscribe { isImportant ->
                            ContextCompat.getDrawable(
                                    activity,
                                    if(isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
                            )?.let { endDrawables.accept(it) }
                        }
                        .addTo(disposeBag)

                endIconClicks
                        .map { UiEvent.ImportantClicked }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)
            }

    /**
     * A missing activity type shows an empty name. Empty logo ids are filtered out before any
     * lookup. If getActivityLogoResourceId finds no resource, the row keeps whatever start
     * drawable it had.
     */
    internal fun configureCustomActivityTypeItem(item: TextItemDelegate, view: View): TextItemDelegate =
            item.apply {
                states
                        .map { model -> model.activityType?.typeName ?: "" }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)

                states
                        .map { model -> model.activityType?.logoId ?: "" }
                        .distinctUntilChanged()
                        .filter { it.isNotEmpty() }
                        .subscribe { logoId ->
                            val logoResourceId = view.getActivityLogoResourceId(logoId)

                            logoResourceId?.let { ContextCompat.getDrawable(activity, it) }?.let {
                                startDrawables.accept(it)
                            }
                        }
                        .addTo(disposeBag)
            }

    /**
     * The description text is passed through unchanged.
     */
    internal fun configureDescriptionItem(item: TextItemDelegate): TextItemDelegate =
            item.apply {
                states
                        .map { it.description }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)
            }

    /**
     * Emits a pair of full name and avatar URL, each empty when no user is assigned, so the row
     * still receives a value for an unassigned activity.
     */
    internal fun configureAssignedToItem(item: UserItemDelegate): UserItemDelegate =
            item.apply {
                states
                        .map { model -> (model.assignedTo?.fullName ?: "") to model.assignedTo?.avatarUrl.orEmpty() }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)
            }

    /**
     * When formatDateTime yields null, the row shows the no_due_date string. Otherwise the
     * formatted value is inserted into due_date_template. Comparing the final strings avoids
     * pushing identical text.
     */
    internal fun configureDueDateItem(item: TextItemDelegate, context: Context): TextItemDelegate =
            item.apply {
                states
                        .map {
                            formatDateTime(it.dueDate)?.let { dueDate ->
                                context.getString(R.string.due_date_template, dueDate)
                            } ?: context.getString(R.string.no_due_date)
                        }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)
            }

    /**
     * Existing and new deals are merged into one list of pairs with the other side null. For
     * example, 2 deals and 1 new deal give [(d1,null),(d2,null),(null,n1)]. The list is rebuilt
     * only when either source list changes.
     */
    internal fun configureRelatedDealsItem(item: DealsItemDelegate): DealsItemDelegate =
            item.apply {
                // clicks and clicksNew are separate streams, so each kind keeps its own event
                // type.
                clicks
                        .map { UiEvent.ShowDealClicked(it.activityId) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)

                clicksNew
                        .map { UiEvent.ShowNewDealClicked(it.activityId) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)

                states
                        .distinctUntilChanged { a, b ->
                            a.relatedDeals == b.relatedDeals
                                    && a.relatedNewDeals == b.relatedNewDeals
                        }
                        .map { model ->
                            model.relatedDeals.map { it to null } + model.relatedNewDeals.map { null to it }
                        }
                        .subscribe(values)
                        .addTo(disposeBag)
            }

    /**
     * Contacts with a null id are dropped because ShortContactEntity is built from the id. For
     * example, 3 contacts where one has no id give 2 rows. The mapped list is compared, so
     * unchanged contacts push nothing.
     */
    internal fun configureRelatedContactsItem(item: ContactsItemDelegate): ContactsItemDelegate =
            item.apply {
                states
                        .map { model ->
                            model.relatedContacts.mapNotNull { contact ->
                                contact.id?.let { ShortContactEntity(it, contact.name, contact.avatarUrl) }
                            }
                        }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)

                // The clicked item's contactId becomes ShowContactClicked.
                clicks
                        .map { UiEvent.ShowContactClicked(it.contactId) }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)
            }

    /**
     * A null tagName becomes an empty string, so the list always has one entry per tag.
     */
    internal fun configureTagsItem(item: TagsItemDelegate): TagsItemDelegate =
            item.apply {
                states
                        .map { it.tags.map { tag -> tag.tagName ?: "" } }
                        .distinctUntilChanged()
                        .subscribe(values)
                        .addTo(disposeBag)
            }

    /**
     * The TAG_ values are the fragment-manager tags of the two bottom sheets. The ID_ values link
     * OptionsMenuItem entries to events. COMMENT_INPUT_DELAY is in milliseconds, as used by the
     * draft debounce.
     */
    internal companion object {
        const val AVATAR_CORNER_RADIUS = 6
        const val AVATAR_TEXT_SIZE = 13

        const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_COMMENT_OPTIONS_MENU = "tag:comment_options_menu"
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"

        const val COMMENT_INPUT_DELAY = 300L
    }
}
