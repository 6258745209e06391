/*
 * Connects AddEditTaskFeature to the rest of the app through RxJava-style bindings from the
 * mvicore binder. Selections returned from chooser screens arrive on the shared feature under
 * inEventId and become wishes. Every news item fans out to three bound consumers: the shared
 * feature, the coordinator and the analytics sender. The bindings made in init exist from
 * construction. setup adds the state-to-view and UI-event-to-wish links once a view is supplied.
 * The event id passed with each chooser navigation is inEventId, so replies come back to the
 * listener registered first.
 */
package com.prilelin.client.features.addedittask

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseDealsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.ScreenType

class AddEditTaskBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditTaskFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditTaskView>(lifecycleOwner) {

    init {
        sharedFeature.setSharedEventListener(
            eventId = inEventId,
            lifecycleOwner = lifecycleOwner,
            listener = { _, sharedEvent: SharedEvent ->
                val wish: AddEditTaskFeature.Wish? = when (sharedEvent) {
                    is ChooseUsersSharedEvent -> {
                        // Only the first chosen user becomes the assignee. An empty list gives
                        // null, and then no wish is sent.
                        sharedEvent.users.firstOrNull()?.let {
                            AddEditTaskFeature.Wish.ChangeAssignedTo(it)
                        }
                    }
                    is ChooseContactsSharedEvent -> {
                        // Contacts, deals and tags are passed on exactly as received, including
                        // empty lists.
                        AddEditTaskFeature.Wish.ChangeRelatedContacts(sharedEvent.contacts)
                    }
                    is ChooseDealsSharedEvent -> {
                        AddEditTaskFeature.Wish.ChangeDeals(sharedEvent.deals)
                    }
                    is ChooseTagsSharedEvent -> {
                        AddEditTaskFeature.Wish.ChangeTags(sharedEvent.tags)
                    }

                    else -> null
                }
                wish?.run {
                    // Inside run the receiver is the wish itself. Unmatched shared events, and
                    // empty user lists, leave wish null and skip this call.
                    feature.accept(this)
                }
            }
        )

        //bind news to update task shared event
        val notifyMessage = feature.news to sharedFeature using { news: AddEditTaskFeature.News ->
            return@using when (news) {
                is AddEditTaskFeature.News.TaskSaved -> {
                    // A null outEventId means no caller is waiting for the saved task, so null is
                    // returned and nothing is published.
                    outEventId?.run { UpdateTaskSharedEvent(outEventId, news.task) }
                }

                else -> null
            }
        }
        // This is bound during construction and does not depend on setup, so it works before any
        // view is attached.
        binder.bind(notifyMessage)

        //bind news to navigate
        val navigateToNoteChooser = feature.news to coordinator using { news: AddEditTaskFeature.News ->
            return@using when (news) {
                // This when has no else branch, so a new News subtype will not compile until it is
                // mapped here. Each chooser branch passes inEventId, so the chosen values come
                // back to the listener registered at the top of init.
                AddEditTaskFeature.News.CloseScreenClicked -> AddEditTaskNavigationEvent.CloseScreenClicked
                is AddEditTaskFeature.News.NavigateBackClicked -> AddEditTaskNavigationEvent.NavigateBackClicked(
                    news.activityId,
                    inEventId
                )

                is AddEditTaskFeature.News.TaskSaved -> AddEditTaskNavigationEvent.TaskSaved(
                    news.task.activityId,
                    inEventId
                )

                is AddEditTaskFeature.News.ChooseUsersClicked -> AddEditTaskNavigationEvent.ChooseUsersClicked(
                    news.users,
                    inEventId
                )

                is AddEditTaskFeature.News.ChooseContactsClicked -> AddEditTaskNavigationEvent.ChooseContactsClicked(
                    news.contacts,
                    inEventId
                )

                is AddEditTaskFeature.News.ChooseDealsClicked -> AddEditTaskNavigationEvent.ChooseDealsClicked(
                    news.deals,
                    inEventId
                )

                is AddEditTaskFeature.News.ChooseTagsClicked -> AddEditTaskNavigationEvent.ChooseTagsClicked(
                    news.tags,
                    inEventId
                )
            }
        }
        // The same news stream also feeds the shared event and analytics bindings. One TaskSaved
        // therefore publishes an update, navigates and may record analytics.
        binder.bind(navigateToNoteChooser)

        //bind news to track analytics
        val trackAnalytics = feature.news to analyticsSender using { news: AddEditTaskFeature.News ->
            return@using when (news) {
                is AddEditTaskFeature.News.TaskSaved -> {
                    // Only saves from the add screen are tracked, so edits produce null and send
                    // nothing.
                    when (news.screenType) {
                        ScreenType.Add -> {
                            AnalyticsEvent.CreatedTask
                        }

                        else -> null
                    }
                }

                else -> null
            }
        }
        binder.bind(trackAnalytics)
    }

    /**
     * Bindings that need the view are made here, because the view exists only once setup is
     * called.
     */
    override fun setup(view: AddEditTaskView) {
        // Null name, description and dueDate become empty strings. The boolean built from name and
        // assignedTo is true only if both are set. For example, name "Call" with no assignee gives
        // false, and so does an empty name with an assignee.
        binder.bind(
            feature to view using { state: AddEditTaskFeature.State ->
                return@using AddEditTaskView.ViewModel(
                    state.name.orEmpty(),
                    state.description.orEmpty(),
                    state.dueDateType,
                    state.dueDate.orEmpty(),
                    state.assignedTo,
                    state.relatedContacts,
                    state.deals,
                    state.newDeals,
                    state.tags,
                    state.isCompleted,
                    state.dueDateTypesVisible,
                    state.datePickerVisible,
                    state.timePickerVisible,
                    state.name.isNullOrEmpty().not() && state.assignedTo != null,
                    state.isLoading,
                    state.error
                )
            }
        )

        // Each UI event maps to exactly one wish, and the when is exhaustive, so no event is
        // dropped.
        binder.bind(
            view to feature using { uiEvent: AddEditTaskView.UiEvent ->
                when (uiEvent) {
                    AddEditTaskView.UiEvent.BackClicked -> AddEditTaskFeature.Wish.CloseScreen
                    AddEditTaskView.UiEvent.SaveClicked -> AddEditTaskFeature.Wish.SaveTask
                    is AddEditTaskView.UiEvent.NameChanged -> AddEditTaskFeature.Wish.ChangeName(uiEvent.name)
                    is AddEditTaskView.UiEvent.DescriptionChanged -> AddEditTaskFeature.Wish.ChangeDescription(
                        uiEvent.description
                    )

                    is AddEditTaskView.UiEvent.DueDateChanged -> AddEditTaskFeature.Wish.ChangeDueDate(uiEvent.date)
                    is AddEditTaskView.UiEvent.CompleteClicked -> AddEditTaskFeature.Wish.CompleteTask(uiEvent.completedTime)
                    // Clicks like this only send a Show wish. Navigation happens only if the
                    // feature answers with matching news, which the coordinator binding turns into
                    // a chooser event.
                    AddEditTaskView.UiEvent.AssignedToClicked -> AddEditTaskFeature.Wish.ShowUsers
                    AddEditTaskView.UiEvent.DueDateTypeClicked -> AddEditTaskFeature.Wish.ShowDueDateTypes
                    is AddEditTaskView.UiEvent.DueDateTypeChanged -> AddEditTaskFeature.Wish.ChangeDueDateType(
                        uiEvent.dueDateType
                    )

                    AddEditTaskView.UiEvent.DueDateTypesHidden -> AddEditTaskFeature.Wish.HideDueDateTypes
                    // Picker and type-list visibility is driven by paired Show and Hide wishes, so
                    // cancel events must be sent for the state flags to reset.
                    AddEditTaskView.UiEvent.DueDateClicked -> AddEditTaskFeature.Wish.ShowDatePicker
                    AddEditTaskView.UiEvent.DueDateCanceled -> AddEditTaskFeature.Wish.HideDatePicker
                    AddEditTaskView.UiEvent.DueTimeClicked -> AddEditTaskFeature.Wish.ShowTimePicker
                    AddEditTaskView.UiEvent.DueTimeCanceled -> AddEditTaskFeature.Wish.HideTimePicker
                    AddEditTaskView.UiEvent.RelatedContactsClicked -> AddEditTaskFeature.Wish.ShowContacts
                    AddEditTaskView.UiEvent.DealsClicked -> AddEditTaskFeature.Wish.ShowDeals
                    AddEditTaskView.UiEvent.TagsClicked -> AddEditTaskFeature.Wish.ShowTags
                }
            }
        )
    }
}
