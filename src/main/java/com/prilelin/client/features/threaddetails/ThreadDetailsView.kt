/*
 * Renders a message thread's details screen from a stream of ViewModel states and turns user input
 * into UiEvent values pushed to uiEvents. Each view field uses a delegate whose block gets the
 * view as receiver, subscribes it to the state fields it shows and forwards its clicks; every
 * subscription goes into disposeBag. bindViews assigns the views from the inflated layout, then
 * wires the error snackbar and the bottom-sheet options menu. Subscriptions select their fields
 * with distinctUntilChanged, so a new state only touches views whose inputs changed. Besides the
 * views, the only mutable state kept here is the snackbar currently shown.
 */
package com.prilelin.client.features.threaddetails

import android.content.Context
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
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet as notNull
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.functions.BiPredicate
import io.reactivex.rxkotlin.addTo

class ThreadDetailsView(val activity: AppCompatActivity) :
    MviCoreView<ThreadDetailsView.UiEvent, ThreadDetailsView.ViewModel>(), HasMenu {

    /**
     * Making the toolbar the support action bar puts the menu inflated in onCreateOptionsMenu on
     * it; its navigation and item clicks are mapped straight into uiEvents.
     */
    private var toolbar by notNull<Toolbar> {
        activity.setSupportActionBar(this)

        navigationClicks()
            .map(BackClickedMapper)
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // retry() resubscribes after an error, so if the mapper throws for one click, later menu
        // clicks still reach uiEvents instead of the stream ending.
        itemClicks()
            .map(OptionsMenuMapper)
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var textSubject by notNull<TextView> {
        // The text and its visibility are separate streams; the subject is hidden (GONE,
        // rxbinding's default for false) while loading and after a load error.
        states.map { it.subject }.distinctUntilChanged().subscribe { subject -> text = subject }.addTo(disposeBag)
        states.map { !it.isLoading && !it.isLoadingError }.distinctUntilChanged()
            .subscribe(visibility()).addTo(disposeBag)
    }

    private var iconImportant by notNull<ImageView> {
        // The binder only sees changes of the mapped flag, and taps on the icon become events
        // through ImportantClickMapper.
        states.map(IconImportantIsImportant).distinctUntilChanged()
            .subscribe(IconImportantBinder(this, this@ThreadDetailsView)).addTo(disposeBag)

        clicks()
            .map(ImportantClickMapper)
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var listMessages by notNull<RecyclerView> {
        // Clearing existing decorations first keeps a repeated assignment from stacking a second
        // divider on every row.
        removeItemDecorations()
        addItemDecoration(
            LineDividerItemDecoration(
                startDividerPadding = 16,
                endDividerPadding = 16
            )
        )
        // With no item animator, rows updated by the adapter are redrawn without change
        // animations.
        itemAnimator = null

        // One adapter serves three row types, each delegate bringing its own layout, view creation
        // and holder setup; only the MessageItem delegate also passes a matcher.
        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<MessageItem, HeterogeneousAdapter.Item>(
                    R.layout.item_message,
                    on = MessageItemMatcher(),
                    layoutInflater = ItemViewInflater,
                    block = MessageViewHolderInitializer(this@ThreadDetailsView)
                )
            )
            addDelegate(
                adapterDelegate<GroupedMessagesItem, HeterogeneousAdapter.Item>(
                    R.layout.item_grouped_message,
                    layoutInflater = GroupedMessagesViewCreator(),
                    block = GroupedMessagesViewHolderInitializer(this@ThreadDetailsView)
                )
            )
            addDelegate(
                adapterDelegate<ActionsItem, HeterogeneousAdapter.Item>(
                    R.layout.item_thread_actions,
                    layoutInflater = ActionsViewCreator(),
                    block = ActionsViewHolderInitializer(this@ThreadDetailsView)
                )
            )
        }
        // The updater runs only when messages differ by List equals. MessageItem and
        // GroupedMessagesItem do not override equals, so a list rebuilt with new instances counts
        // as changed even with identical content, while ActionsItem, an object, always compares
        // equal.
        states.distinctUntilChanged(BiPredicate { curr, new -> curr.messages == new.messages })
            .subscribe(MessagesAdapterUpdater(adapter))
            .addTo(disposeBag)

        this.adapter = adapter

        // Same rule as the subject: the list is shown only when loading has finished without
        // error.
        states.map { !it.isLoading && !it.isLoadingError }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var textErrorLoading by notNull<TextView> {
        // The error text is the inverse case: visible exactly while isLoadingError is true.
        states.map { it.isLoadingError }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var groupProgress by notNull<Group> {
        // A ConstraintLayout Group applies this visibility to every view it references, so the
        // whole progress block shows and hides together.
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * Snackbar currently on screen, or null; configureNotifications replaces it and onPause clears
     * it.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_thread_details, container, false)

    override fun bindViews(rootView: View) {
        // Views are assigned before the snackbar and menu wiring, which need only the root view
        // and its context.
        toolbar = rootView.findViewById(R.id.toolbar_threaddetails)
        textSubject = rootView.findViewById(R.id.textview_threaddetails_subject)
        iconImportant = rootView.findViewById(R.id.imageview_threaddetails_important_icon)
        listMessages = rootView.findViewById(R.id.recyclerview_threaddetails_messages)
        textErrorLoading = rootView.findViewById(R.id.textview_threaddetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_threaddetails_loading)

        configureNotifications(rootView)

        configureOptionsMenu(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_thread_details, menu)
    }

    /**
     * Resetting to null drops the reference to the dismissed bar, so the next error starts with
     * none set.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged(BiPredicate { curr, new -> curr.error == new.error })
            .subscribe { viewModel ->
                val error = viewModel.error

                // A snackbar is raised only for a non-null error that is not a DataLoadingError
                // (that one shows as textErrorLoading), while the view is on screen; an earlier
                // snackbar is dismissed first. Because of distinctUntilChanged on error, the same
                // error never raises a second bar.
                val snackbar = if (
                    error != null &&
                    error !is DataLoadingError &&
                    view.isShown
                ) {
                    // Dismissing the old bar before making the new one keeps at most one error bar
                    // on screen.
                    notificationsError?.dismiss()
                    val messageError = when {
                        // AppError supplies its own messageError; any other Throwable gets the
                        // generic string.
                        error is AppError -> error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }

                    // LENGTH_INDEFINITE keeps the bar up until it is replaced here or dismissed in
                    // onPause.
                    Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                        .apply { show() }
                } else null

                // Covers clearing: if error goes from an AppError to null, or to a
                // DataLoadingError, or the view is not shown, no bar is made, so the old one is
                // dismissed and the reference becomes null.
                if (snackbar == null) notificationsError?.dismiss()
                notificationsError = snackbar
            }
            .addTo(disposeBag)
    }

    private fun configureOptionsMenu(context: Context) {
        // A fresh dialog and adapter are built on each bind; the dialog is opened or closed only
        // by the optionsMenuVisible subscription below.
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
        }

        // Items are rebuilt only when canRemoveThread changes: four fixed actions, plus Delete in
        // the error color when removal is allowed, giving five.
        val adapter = IconedTextAdapter<OptionsMenuItem>().also { adapter ->
            states.distinctUntilChanged(BiPredicate { curr, new ->
                curr.canRemoveThread == new.canRemoveThread
            }).subscribe { viewModel ->
                val items = mutableListOf(
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_REPLY,
                        text = context.resources.getString(R.string.reply)
                    ),
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_REPLY_ALL,
                        text = context.resources.getString(R.string.reply_all)
                    ),
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_FORWARD,
                        text = context.resources.getString(R.string.forward)
                    ),
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_CREATE_TASK,
                        text = context.resources.getString(R.string.create_task)
                    )
                )
                if (viewModel.canRemoveThread) {
                    items += OptionsMenuItem(
                        menuId = ID_MENU_ITEM_DELETE,
                        textColor = R.color.cpv_text_error,
                        text = context.resources.getString(R.string.delete)
                    )
                }

                adapter.acceptItems(items)
                // The whole list is redrawn because the item count can change between four and
                // five.
                adapter.notifyDataSetChanged()

            }.addTo(disposeBag)

            // Each of the five ids built above maps to one UiEvent; any other id throws
            // IllegalArgumentException from the click listener.
            adapter.itemClickListener = { item: OptionsMenuItem ->
                uiEvents.accept(
                    when (item.menuId) {
                        ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                        ID_MENU_ITEM_FORWARD -> UiEvent.ForwardClicked
                        ID_MENU_ITEM_CREATE_TASK -> UiEvent.CreateTaskClicked
                        ID_MENU_ITEM_REPLY -> UiEvent.ReplyClicked
                        ID_MENU_ITEM_REPLY_ALL -> UiEvent.ReplyAllClicked
                        else -> throw IllegalArgumentException()
                    }
                )
            }
        }

        fragment.apply {
            setAdapter(adapter)
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        states
            .map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { isVisible ->
                when {
                    // Checking fragment.isVisible avoids showing the dialog twice under
                    // TAG_OPTIONS_MENU or dismissing one that is not shown.
                    isVisible && !fragment.isVisible ->
                        fragment.show(activity.supportFragmentManager, TAG_OPTIONS_MENU)
                    !isVisible && fragment.isVisible ->
                        fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // A user cancel only emits an event; if the state kept optionsMenuVisible true afterwards,
        // distinctUntilChanged would swallow the next true and the menu would not reopen.
        fragment.cancelListener = {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }
    }

    /**
     * Each subscription above reads its own fields, so a change in one field, such as isLoading,
     * reaches only the views bound to it.
     */
    data class ViewModel(
        val subject: String,
        val messages: List<HeterogeneousAdapter.Item>,
        val isImportant: Boolean,
        val isLoading: Boolean,
        val isLoadingError: Boolean,
        val optionsMenuVisible: Boolean,
        val canRemoveThread: Boolean,
        val error: Throwable?
    )

    /**
     * Events from the toolbar, the important icon and the options dialog are emitted here; the
     * rest come from the mappers and row initializers.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class ShowMessageClicked(val message: MessageEntity) : UiEvent()
        object ImportantClicked : UiEvent()
        class MessageImportantClicked(val message: MessageEntity) : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object UngroupMessagesClicked : UiEvent()
        object DeleteClicked : UiEvent()
        object ReplyClicked : UiEvent()
        object ReplyAllClicked : UiEvent()
        object ForwardClicked : UiEvent()
        object CreateTaskClicked : UiEvent()
    }

    /**
     * Plain classes, so list comparison for the message rows is by reference.
     */
    class MessageItem(val message: MessageEntity) : HeterogeneousAdapter.Item
    class GroupedMessagesItem(val messageCount: Int) : HeterogeneousAdapter.Item
    object ActionsItem : HeterogeneousAdapter.Item

    private companion object {
        /**
         * Tag under which the options dialog is shown in the activity's fragment manager.
         */
        const val TAG_OPTIONS_MENU = "tag:options_menu"

        /**
         * Menu ids compared in the options adapter's click listener to choose the UiEvent.
         */
        const val ID_MENU_ITEM_REPLY = "id:menu_item_reply"
        const val ID_MENU_ITEM_REPLY_ALL = "id:menu_item_reply_all"
        const val ID_MENU_ITEM_FORWARD = "id:menu_item_forward"
        const val ID_MENU_ITEM_CREATE_TASK = "id:menu_item_create_task"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"

        const val AVATAR_CORNER_RADIUS = 8
    }
}
