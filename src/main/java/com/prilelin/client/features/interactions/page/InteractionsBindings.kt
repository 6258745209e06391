/*
 * Connects the interactions feature to its view, the navigation coordinator and a shared event
 * bus. User events from the view become Wishes, and each feature state is rebuilt into one
 * ViewModel. Feature News either becomes a navigation event or an outgoing shared event. Shared
 * events arriving on inEventId make the feature reload. Screens opened from here get inEventId as
 * their outEventId, so whatever they change comes back to this listener. The init bindings follow
 * lifecycleOwner, while setup adds the view bindings once a view exists.
 */
package com.prilelin.client.features.interactions.page

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateInteractionsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNoteSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateThreadSharedEvent
import com.prilelin.client.features.interactions.page.InteractionsFeature.News
import com.prilelin.client.features.interactions.page.InteractionsFeature.Wish

/**
 * inEventId is the channel this screen listens on and hands to the screens it opens. outEventId is
 * the channel used to tell the screen that opened this one about changes; when it is null, nothing
 * is sent.
 */
class InteractionsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: InteractionsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<InteractionsView>(lifecycleOwner) {

    init {
        // Every listed update or delete event maps to the same Wish.UpdateInteractions, so the
        // whole list reloads whichever entity changed. Any other event maps to null, and the ?.let
        // drops it without reaching the feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateTaskSharedEvent,
                is UpdateEventSharedEvent,
                is UpdateCallSharedEvent,
                is UpdateNoteSharedEvent,
                is UpdateDealSharedEvent,
                is UpdateNewDealSharedEvent,
                is UpdateActivitySharedEvent,
                is UpdateThreadSharedEvent,
                is UpdateMessageSharedEvent,
                is DeleteActivitySharedEvent,
                is UpdateInteractionsSharedEvent -> Wish.UpdateInteractions
                else -> null
            }?.let { feature.accept(it) }
        }

        // Navigation events pass inEventId as their outEventId. The task, activity or note screen
        // opened from here then publishes its changes on the channel the init listener watches,
        // which closes the refresh loop.
        binder.bind(
            feature.news to coordinator using {
                // The when has no else branch and is used as a value, so it must cover every News
                // subtype; adding a News case requires a branch here.
                when (it) {
                    is News.ShowActivityClicked -> InteractionsNavigationEvent.ShowActivityClicked(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType,
                        contact = it.contact,
                        deal = it.deal,
                        note = it.note,
                        outEventId = inEventId
                    )
                    is News.EditActivityClicked -> InteractionsNavigationEvent.EditActivityClicked(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType,
                        deal = it.deal,
                        note = it.note,
                        outEventId = inEventId
                    )
                    is News.ReplyMessageClicked -> InteractionsNavigationEvent.ReplyMessageClicked(
                        messageId = it.messageId
                    )
                    is News.ReplyAllMessageClicked -> InteractionsNavigationEvent.ReplyAllMessageClicked(
                        messageId = it.messageId
                    )
                    is News.ForwardMessageClicked -> InteractionsNavigationEvent.ForwardMessageClicked(
                        messageId = it.messageId
                    )
                    is News.AddTaskClicked -> InteractionsNavigationEvent.AddTaskClicked(
                        contact = it.contact,
                        dealEntity = it.deal,
                        description = it.description,
                        outEventId = inEventId
                    )
                    is News.SendEmailClicked -> InteractionsNavigationEvent.SendEmailClicked(
                        email = it.email
                    )
                    // This news is not navigation, so it maps to null and this binding emits
                    // nothing for it; the sharedFeature binding below handles it.
                    News.InteractionsUpdated -> null
                }
            }
        )

        binder.bind(
            feature.news to sharedFeature using {
                // InteractionsUpdated is republished for the parent only when outEventId was
                // given. When outEventId is null the mapping yields null and nothing is sent; all
                // other News are left to the coordinator binding.
                when (it) {
                    is News.InteractionsUpdated -> outEventId?.let { id -> UpdateInteractionsSharedEvent(id) }
                    else -> null
                }
            }
        )
    }

    /**
     * Binds the view in both directions: UiEvents go to feature Wishes, and feature states go to
     * ViewModels.
     */
    override fun setup(view: InteractionsView) {
        binder.bind(
            view to feature using {
                // Events that carry ids pass them through unchanged. The menu follow-ups below
                // carry none.
                when (it) {
                    is InteractionsView.UiEvent.ActivityOptionsMenuClicked -> Wish.ShowActivityOptionsMenu(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType
                    )
                    is InteractionsView.UiEvent.ShowActivityClicked -> Wish.ShowActivity(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType
                    )
                    // These menu and confirmation events carry no activity or message id. The
                    // feature has to act on the item it recorded when ShowActivityOptionsMenu or
                    // ShowActivity was handled.
                    InteractionsView.UiEvent.ActivityOptionsMenuCanceled -> Wish.HideActivityOptionsMenu
                    InteractionsView.UiEvent.EditActivityClicked -> Wish.EditActivity
                    InteractionsView.UiEvent.DeleteActivityClicked -> Wish.DeleteActivity
                    InteractionsView.UiEvent.ActivityRemovingConfirmed -> Wish.ConfirmActivityRemoving
                    InteractionsView.UiEvent.ActivityRemovingCanceled -> Wish.CancelActivityRemoving
                    InteractionsView.UiEvent.ReplyClicked -> Wish.ReplyToMessage
                    InteractionsView.UiEvent.ReplyAllClicked -> Wish.ReplyAllToMessage
                    InteractionsView.UiEvent.ForwardClicked -> Wish.ForwardMessage
                    InteractionsView.UiEvent.CreateTaskClicked -> Wish.CreateTaskFromMessage
                    // Paging requests carry no cursor; the feature uses its stored
                    // pendingProceedingsNextPage and pastProceedingsNextPage.
                    InteractionsView.UiEvent.LoadMorePendingProceedingsRequested -> Wish.LoadMorePendingProceedings
                    InteractionsView.UiEvent.LoadMorePastProceedingsRequested -> Wish.LoadMorePastProceedings
                    is InteractionsView.UiEvent.CompleteActivityClicked -> Wish.CompleteActivity(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType,
                        completedTime = it.completedTime
                    )
                    is InteractionsView.UiEvent.UnCompleteActivityClicked -> Wish.UnCompleteActivity(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType,
                        completedTime = it.completedTime
                    )
                    is InteractionsView.UiEvent.MarkAsImportantActivityClicked -> Wish.MarkAsImportantActivity(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType
                    )
                    is InteractionsView.UiEvent.UnMarkAsImportantActivityClicked -> Wish.UnMarkAsImportantActivity(
                        activityId = it.activityId,
                        nestedActivityId = it.nestedActivityId,
                        activityType = it.activityType
                    )
                    is InteractionsView.UiEvent.EmailClicked -> Wish.SendEmail(
                        email = it.email
                    )
                }
            }
        )

        binder.bind(
            feature to view using {
                // Each state is mapped to a full ViewModel. isLoading is true while any of the
                // three sections is loading. isEmpty is true only when all three lists are empty.
                InteractionsView.ViewModel(
                    items = listOfNotNull(
                        if (it.overdueActivities.isNotEmpty()) {
                            // listOfNotNull keeps the section order overdue, pending, past and
                            // drops empty sections. For example, with 0 overdue, 3 pending and 0
                            // past items, the list holds only the PendingInteractionsItem. The
                            // overdue section has no hasMoreInteractions flag.
                            OverdueInteractionsItem(
                                interactions = it.overdueActivities,
                                calendars = it.calendars,
                                dealFields = it.dealFields
                            )
                        } else null,
                        if (it.pendingProceedings.isNotEmpty()) {
                            // hasMoreInteractions depends only on whether a next-page cursor
                            // exists. A non-empty list whose cursor is null shows no further
                            // paging.
                            PendingInteractionsItem(
                                interactions = it.pendingProceedings,
                                calendars = it.calendars,
                                dealFields = it.dealFields,
                                hasMoreInteractions = it.pendingProceedingsNextPage != null
                            )
                        } else null,
                        if (it.pastProceedings.isNotEmpty()) {
                            // Past proceedings page the same way as pending ones, using
                            // pastProceedingsNextPage.
                            PastInteractionsItem(
                                interactions = it.pastProceedings,
                                calendars = it.calendars,
                                dealFields = it.dealFields,
                                hasMoreInteractions = it.pastProceedingsNextPage != null
                            )
                        } else null
                    ),
                    activityOptionsMenuVisible = it.activityOptionsMenuVisible,
                    messageOptionsMenuVisible = it.messageOptionsMenuVisible,
                    canRemoveThreadOrMessage = it.canRemoveThreadOrMessage,
                    selectedActivityType = it.selectedActivityType,
                    wantRemoveActivity = it.wantRemoveActivity,
                    isLoading = it.isLoadingOverdueActivities
                            || it.isLoadingPendingProceedings
                            || it.isLoadingPastProceedings,
                    isEmpty = it.overdueActivities.isEmpty()
                            && it.pendingProceedings.isEmpty()
                            && it.pastProceedings.isEmpty(),
                    error = it.error
                )
            }
        )
    }
}
