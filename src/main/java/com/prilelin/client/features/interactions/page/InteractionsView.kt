/*
 * Renders an interactions list screen from a stream of ViewModel states and turns user taps into
 * UiEvent values pushed into uiEvents. bindViews looks up three views, whose delegated setters
 * start their own subscriptions to states. It then wires an error snackbar, two bottom-sheet
 * option menus and a removal confirmation dialog, each as a separate subscription added to
 * disposeBag. Every subscription filters states with distinctUntilChanged on just the fields it
 * renders, so unrelated state changes don't re-show dialogs or reset the list. Besides view
 * references, its own mutable state is the current snackbar and alert dialog, kept so they can be
 * dismissed later.
 */
package com.prilelin.client.features.interactions.page

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet as notNullProperty
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ContactInteractionsView.InteractionEventType
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * fragmentManager is used only to show the two bottom-sheet menus, each under its own fixed tag
 * from the companion object.
 */
class InteractionsView(
    private val fragmentManager: FragmentManager
) : MviCoreView<InteractionsView.UiEvent, InteractionsView.ViewModel>() {

    /**
     * Snackbar currently shown for the state's error, or null when none is on screen; replaced on
     * each new error and cleared in onPause.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Confirmation dialog built by configureRemovingActivity, or null when none is tracked; kept
     * so a later state can dismiss it.
     */
    private var removeActivityDialog: AlertDialog? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // attachToRoot is false, so the container only supplies layout params and the caller
        // attaches the returned view.
        return inflater.inflate(R.layout.fragment_interactions, container, false)
    }

    /**
     * Assigning the three view properties triggers their delegate blocks, which subscribe to
     * states; the configure calls after them add the snackbar, menu and dialog subscriptions.
     */
    override fun bindViews(rootView: View) {
        listInteractions = rootView.findViewById(R.id.recyclerview_interactions)
        textEmptyList = rootView.findViewById(R.id.textview_interactions_empty_list)
        groupProgress = rootView.findViewById(R.id.group_interactions_loading)

        // Takes the root view rather than a context because the snackbar needs it as an anchor and
        // for the isShown check.
        configureNotifications(rootView)
        configureActivityOptionsMenu(rootView.context)
        configureMessageOptionsMenu(rootView.context)
        configureRemovingActivity(rootView.context)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Clearing the reference as well as dismissing it drops the dismissed snackbar.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only error changes pass; Throwable uses identity equality, so repeating the same error
        // instance in later states keeps the existing snackbar, while a new error object replaces
        // it.
        states
            .distinctUntilChanged { t0, t1 -> t0.error == t1.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    // Any Throwable that is not an AppError falls back to the generic
                    // something_went_wrong_error string.
                    val messageError = (model.error as? AppError)?.messageError
                        ?: view.resources.getString(R.string.something_went_wrong_error)

                    // Dismissing the previous snackbar first keeps at most one error snackbar on
                    // screen.
                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE means it stays until dismissed here: on a state without
                    // error, on an error arriving while the view is hidden, or in onPause.
                    val snackbar = Snackbar.make(
                        view, messageError, Snackbar.LENGTH_INDEFINITE
                    )
                    snackbar.show()
                    notificationsError = snackbar
                } else {
                    // Reached both when the error clears and when an error arrives while the view
                    // isn't shown; in both cases nothing stays on screen.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One bottom sheet for activity actions whose items are fixed at Edit and Delete, opened and
     * closed by activityOptionsMenuVisible.
     */
    private fun configureActivityOptionsMenu(context: Context) {
        val dialogFragment = ListBottomDialogFragment()

        dialogFragment.setTitle(context.getString(R.string.more_actions))

        // Items are set once here because, unlike the message menu, they don't depend on state.
        val adapter = IconedTextAdapter<OptionsMenuItem>()
        adapter.acceptItems(
            listOf(
                OptionsMenuItem(
                    ID_MENU_ITEM_EDIT,
                    text = context.resources.getString(R.string.edit)
                ),
                OptionsMenuItem(
                    ID_MENU_ITEM_DELETE,
                    text = context.resources.getString(R.string.delete),
                    textColor = R.color.cpv_text_error
                )
            )
        )

        // Menu ids map one-to-one to events; an id not listed here is ignored.
        adapter.itemClickListener = {
            when (it.menuId) {
                ID_MENU_ITEM_EDIT -> {
                    uiEvents.accept(UiEvent.EditActivityClicked)
                }

                ID_MENU_ITEM_DELETE -> {
                    uiEvents.accept(UiEvent.DeleteActivityClicked)
                }
            }
        }

        dialogFragment.setAdapter(adapter)
        dialogFragment.addItemDecoration(
            CommonListPaddingDecoration(16, 0)
        )

        // map plus distinctUntilChanged lets only flips of the flag through; the isVisible checks
        // keep show from running on an open sheet and dismiss from running on a closed one.
        // Example: false to true shows it under TAG_ACTIVITY_OPTIONS_MENU, true to false dismisses
        // it.
        states
            .map { t -> t.activityOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visibility ->
                if (visibility && !dialogFragment.isVisible) {
                    dialogFragment.show(fragmentManager, TAG_ACTIVITY_OPTIONS_MENU)
                } else if (!visibility && dialogFragment.isVisible) {
                    dialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // Closing the sheet by cancelling must be reported so state can reset the flag to false;
        // if it stayed true, the next true would be filtered by distinctUntilChanged and the menu
        // could not reopen.
        dialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.ActivityOptionsMenuCanceled)
        }
    }

    /**
     * Bottom sheet for message actions; unlike the activity menu its item list is rebuilt from
     * state.
     */
    private fun configureMessageOptionsMenu(context: Context) {
        val dialogFragment = ListBottomDialogFragment()

        dialogFragment.setTitle(context.getString(R.string.more_actions))

        // The adapter stays empty until the first state arrives and fills it.
        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // The list is rebuilt only when canRemoveThreadOrMessage changes. Example: false gives
        // four items (reply, reply all, forward, create task); true gives five, with Delete last.
        states
            .distinctUntilChanged { t0, t1 -> t0.canRemoveThreadOrMessage == t1.canRemoveThreadOrMessage }
            .subscribe { model ->
                val items = mutableListOf(
                    OptionsMenuItem(
                        ID_MENU_ITEM_REPLY,
                        text = context.resources.getString(R.string.reply)
                    ),
                    OptionsMenuItem(
                        ID_MENU_ITEM_REPLY_ALL,
                        text = context.resources.getString(R.string.reply_all)
                    ),
                    OptionsMenuItem(
                        ID_MENU_ITEM_FORWARD,
                        text = context.resources.getString(R.string.forward)
                    ),
                    OptionsMenuItem(
                        ID_MENU_ITEM_CREATE_TASK,
                        text = context.resources.getString(R.string.create_task)
                    )
                )

                if (model.canRemoveThreadOrMessage) {
                    // Delete reuses ID_MENU_ITEM_DELETE from the activity menu, so both menus emit
                    // DeleteActivityClicked and lead to the same removal flow.
                    items += OptionsMenuItem(
                        ID_MENU_ITEM_DELETE,
                        text = context.resources.getString(R.string.delete),
                        textColor = R.color.cpv_text_error
                    )
                }

                adapter.acceptItems(items)
                // Forces a full refresh so the open sheet reflects the changed item count.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // Same id-to-event mapping as the activity menu, extended with the four message actions.
        adapter.itemClickListener = {
            when (it.menuId) {
                ID_MENU_ITEM_REPLY -> {
                    uiEvents.accept(UiEvent.ReplyClicked)
                }

                ID_MENU_ITEM_REPLY_ALL -> {
                    uiEvents.accept(UiEvent.ReplyAllClicked)
                }

                ID_MENU_ITEM_FORWARD -> {
                    uiEvents.accept(UiEvent.ForwardClicked)
                }

                ID_MENU_ITEM_CREATE_TASK -> {
                    uiEvents.accept(UiEvent.CreateTaskClicked)
                }

                ID_MENU_ITEM_DELETE -> {
                    uiEvents.accept(UiEvent.DeleteActivityClicked)
                }
            }
        }

        dialogFragment.setAdapter(adapter)
        dialogFragment.addItemDecoration(
            CommonListPaddingDecoration(16, 0)
        )

        // Same show and dismiss pattern as the activity menu, keyed on messageOptionsMenuVisible
        // and using TAG_MESSAGE_OPTIONS_MENU.
        states
            .map { t -> t.messageOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visibility ->
                if (visibility && !dialogFragment.isVisible) {
                    dialogFragment.show(fragmentManager, TAG_MESSAGE_OPTIONS_MENU)
                } else if (!visibility && dialogFragment.isVisible) {
                    dialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        dialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.ActivityOptionsMenuCanceled)
        }
    }

    /**
     * Drives the removal confirmation dialog from wantRemoveActivity and selectedActivityType.
     */
    private fun configureRemovingActivity(context: Context) {
        // Both fields form the key, so a change of either one re-runs the branch below.
        states
            .distinctUntilChanged { t0, t1 ->
                t0.wantRemoveActivity == t1.wantRemoveActivity
                        && t0.selectedActivityType == t1.selectedActivityType
            }
            .subscribe { model ->
                if (!model.wantRemoveActivity || removeActivityDialog?.isShowing == true) {
                    // Taken when removal is not wanted or a dialog is already showing: the current
                    // dialog is closed and forgotten. Example: (true, Task) with nothing showing
                    // builds a Task dialog; a following (false, Task) dismisses it.
                    removeActivityDialog?.dismiss()
                    removeActivityDialog = null
                } else {
                    // show() returns the dialog it displays, so the stored reference is the one on
                    // screen.
                    removeActivityDialog = AlertDialog.Builder(context)
                        .setTitle(
                            when (model.selectedActivityType) {
                                // NewDeal shares the Deal strings; a null type or any type not
                                // listed uses the generic delete_activity title.
                                ActivityType.Task -> R.string.delete_task
                                ActivityType.Deal -> R.string.delete_deal
                                ActivityType.NewDeal -> R.string.delete_deal
                                ActivityType.Call -> R.string.delete_call
                                ActivityType.Event -> R.string.delete_event
                                ActivityType.Note -> R.string.delete_note
                                ActivityType.Message -> R.string.delete_message
                                ActivityType.Thread -> R.string.delete_thread
                                else -> R.string.delete_activity
                            }
                        )
                        .setMessage(
                            when (model.selectedActivityType) {
                                // The message text follows the same type mapping as the title,
                                // with the generic confirmation text as the fallback.
                                ActivityType.Task -> R.string.delete_task_confirmation_message
                                ActivityType.Deal -> R.string.delete_deal_confirmation_message
                                ActivityType.NewDeal -> R.string.delete_deal_confirmation_message
                                ActivityType.Call -> R.string.delete_call_confirmation_message
                                ActivityType.Event -> R.string.delete_event_confirmation_message
                                ActivityType.Note -> R.string.delete_note_confirmation_message
                                ActivityType.Message -> R.string.delete_message_confirmation_message
                                ActivityType.Thread -> R.string.delete_thread_confirmation_message
                                else -> R.string.delete_activity_confirmation_message
                            }
                        )
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back press or an outside tap reports the same event as the Cancel
                            // button, so state can clear wantRemoveActivity either way.
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .show()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * The setup block reads listInteractions itself, so it depends on running after bindViews
     * stores the RecyclerView.
     */
    private var listInteractions: RecyclerView by notNullProperty {
        listInteractions.removeItemDecorations()
        // ListPaddingDecoration pads each item by 4dp on every side except the first item's top.
        listInteractions.addItemDecoration(ListPaddingDecoration())
        // With no item animator, list updates apply without change animations.
        listInteractions.itemAnimator = null

        // Three delegates are registered: overdue, pending and past. Pending and past each report
        // their own load-more event; overdue has none.
        val adapter = HeterogeneousAdapter()
        // Each InteractionEventType from an overdue row becomes a UiEvent carrying the row's id,
        // nested id and activity type.
        adapter.addDelegate(
            overdueInteractionsDelegate(
                showOptionsMenuAction = { id, nId, type, eventType ->
                    when (eventType) {
                        InteractionEventType.ShowMenu -> {
                            uiEvents.accept(
                                UiEvent.ActivityOptionsMenuClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.View -> {
                            uiEvents.accept(
                                UiEvent.ShowActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        // Complete and UnComplete stamp the current ISO date-time at tap time, so
                        // the time comes from the view and not from later processing.
                        InteractionEventType.Complete -> {
                            uiEvents.accept(
                                UiEvent.CompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.UnComplete -> {
                            uiEvents.accept(
                                UiEvent.UnCompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.MarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.MarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.UnMarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.UnMarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }
                    }
                },
                emailClickListener = { email ->
                    uiEvents.accept(UiEvent.EmailClicked(email))
                }
            )
        )
        // Pending rows use the same event mapping as overdue rows, plus
        // LoadMorePendingProceedingsRequested for paging.
        adapter.addDelegate(
            pendingInteractionsDelegate(
                loadMoreAction = {
                    uiEvents.accept(UiEvent.LoadMorePendingProceedingsRequested)
                },
                showOptionsMenuAction = { id, nId, type, eventType ->
                    when (eventType) {
                        InteractionEventType.ShowMenu -> {
                            uiEvents.accept(
                                UiEvent.ActivityOptionsMenuClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.View -> {
                            uiEvents.accept(
                                UiEvent.ShowActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.Complete -> {
                            uiEvents.accept(
                                UiEvent.CompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.UnComplete -> {
                            uiEvents.accept(
                                UiEvent.UnCompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.MarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.MarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.UnMarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.UnMarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }
                    }
                },
                emailClickListener = { email ->
                    uiEvents.accept(UiEvent.EmailClicked(email))
                }
            )
        )
        // Past rows use the same mapping, with LoadMorePastProceedingsRequested for paging.
        adapter.addDelegate(
            pastInteractionsDelegate(
                loadMoreAction = {
                    uiEvents.accept(UiEvent.LoadMorePastProceedingsRequested)
                },
                showOptionsMenuAction = { id, nId, type, eventType ->
                    when (eventType) {
                        InteractionEventType.ShowMenu -> {
                            uiEvents.accept(
                                UiEvent.ActivityOptionsMenuClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.View -> {
                            uiEvents.accept(
                                UiEvent.ShowActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.Complete -> {
                            uiEvents.accept(
                                UiEvent.CompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.UnComplete -> {
                            uiEvents.accept(
                                UiEvent.UnCompleteActivityClicked(
                                    id,
                                    nId,
                                    type,
                                    getCurrentIsoDateTime()
                                )
                            )
                        }

                        InteractionEventType.MarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.MarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }

                        InteractionEventType.UnMarkAsImportant -> {
                            uiEvents.accept(
                                UiEvent.UnMarkAsImportantActivityClicked(
                                    id,
                                    nId,
                                    type
                                )
                            )
                        }
                    }
                },
                emailClickListener = { email ->
                    uiEvents.accept(UiEvent.EmailClicked(email))
                }
            )
        )

        // Items are pushed only when equalTo reports a difference, so states that change only
        // menu, dialog or loading flags don't reset the adapter.
        states
            .distinctUntilChanged { t0, t1 ->
                t0.items equalTo t1.items
            }
            .subscribe { model ->
                adapter.setItems(model.items)
            }
            .addTo(disposeBag)

        // The adapter is attached after all delegates are registered and its item subscription has
        // started.
        listInteractions.adapter = adapter
    }

    /**
     * The empty-list text shows only when the list is empty and not loading. Example: isEmpty true
     * with isLoading true keeps it hidden while the progress group shows.
     */
    private var textEmptyList: View by notNullProperty {
        states
            .map { it.isEmpty && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(textEmptyList.visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress group is visible exactly while isLoading is true.
     */
    private var groupProgress: View by notNullProperty {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(groupProgress.visibility())
            .addTo(disposeBag)
    }

    /**
     * Applies 4dp padding on all sides through PaddingItemDecoration, converted to pixels per
     * view.
     */
    class ListPaddingDecoration : PaddingItemDecoration(4, 4, 4, 4) {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // For a view no longer in the adapter this is RecyclerView.NO_POSITION, which is not
            // 0, so it gets the normal top padding.
            val itemPosition = parent.getChildAdapterPosition(view)
            val isFirst = itemPosition == 0

            // The first item gets no top offset
            with(outRect) {
                // dip converts the dp padding to pixels for the view's display density.
                left = view.dip(leftPadding)
                top = view.dip(if (isFirst) 0 else topPadding)
                right = view.dip(rightPadding)
                bottom = view.dip(bottomPadding)
            }
        }
    }

    /**
     * Events this view emits into uiEvents; objects carry no data, classes carry the ids, type,
     * time or email the handler needs.
     */
    sealed class UiEvent {
        object ActivityOptionsMenuCanceled : UiEvent()

        /**
         * activityId and nestedActivityId come from the row's id and nId, passed through
         * unchanged.
         */
        class ActivityOptionsMenuClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        /**
         * Sent both by the dialog's Cancel button and by cancelling the dialog.
         */
        object ActivityRemovingCanceled : UiEvent()

        object ActivityRemovingConfirmed : UiEvent()

        /**
         * completedTime is the ISO string from getCurrentIsoDateTime taken when the row was
         * tapped.
         */
        class CompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()

        object CreateTaskClicked : UiEvent()

        object DeleteActivityClicked : UiEvent()

        object EditActivityClicked : UiEvent()

        /**
         * email is the value handed to emailClickListener by a list row.
         */
        class EmailClicked(val email: String) : UiEvent()

        object ForwardClicked : UiEvent()

        /**
         * Sent by the past-rows delegate when it asks for more items.
         */
        object LoadMorePastProceedingsRequested : UiEvent()

        /**
         * Sent by the pending-rows delegate when it asks for more items.
         */
        object LoadMorePendingProceedingsRequested : UiEvent()

        class MarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        object ReplyAllClicked : UiEvent()

        object ReplyClicked : UiEvent()

        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        /**
         * Carries the tap time as well, taken the same way as for CompleteActivityClicked.
         */
        class UnCompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()

        class UnMarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
    }

    /**
     * Each field is read by its own subscription: items by the list, the two menu flags by the
     * bottom sheets, canRemoveThreadOrMessage by the message menu items, selectedActivityType and
     * wantRemoveActivity by the dialog, isLoading and isEmpty by the progress and empty views,
     * error by the snackbar.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val activityOptionsMenuVisible: Boolean,
        val messageOptionsMenuVisible: Boolean,
        val canRemoveThreadOrMessage: Boolean,
        val selectedActivityType: ActivityType?,
        val wantRemoveActivity: Boolean,
        val isLoading: Boolean,
        val isEmpty: Boolean,
        val error: Throwable?
    )

    /**
     * Tags identify the two bottom sheets in fragmentManager; ids link menu items to their click
     * branches, and ID_MENU_ITEM_DELETE is shared by both menus.
     */
    private companion object {
        const val TAG_ACTIVITY_OPTIONS_MENU = "tag:activity_options_menu"

        const val TAG_MESSAGE_OPTIONS_MENU = "tag:message_options_menu"

        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"

        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"

        const val ID_MENU_ITEM_REPLY = "id:menu_item_reply"

        const val ID_MENU_ITEM_REPLY_ALL = "id:menu_item_reply_all"

        const val ID_MENU_ITEM_FORWARD = "id:menu_item_forward"

        const val ID_MENU_ITEM_CREATE_TASK = "id:menu_item_create_task"
    }
}
