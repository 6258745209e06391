/*
 * Connects the add/edit custom activity feature to its view, to a shared event bus and to the
 * navigation coordinator. Results picked on other screens come in as shared events under inEventId
 * and become wishes. A saved activity is sent out under outEventId, and news become navigation
 * events that carry inEventId so picker screens can reply to this screen. The bindings in init run
 * from construction, while setup binds state to the view model and UI events to wishes once a view
 * is supplied.
 */
package com.prilelin.client.features.addeditcustomactvity

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseDealsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ActivitySaved
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ChooseContactsClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ChooseDealsClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ChooseTagsClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ChooseUsersClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.CloseScreenClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.NavigateBackClicked
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeActivityType
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeAssignedTo
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeDeals
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeDescription
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeDueDate
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeDueDateType
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeName
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeRelatedContacts
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeTags
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.CloseScreen
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.CompleteActivity
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.HideCustomTypes
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.HideDatePicker
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.HideDueDateTypes
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.HideTimePicker
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.SaveActivity
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowContacts
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowCustomTypes
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowDatePicker
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowDeals
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowDueDateTypes
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowTags
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowTimePicker
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ShowUsers
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityView.UiEvent

/**
 * inEventId is the channel this screen listens on and hands to every picker it opens. outEventId
 * may be null, and then a saved activity is never published on the shared bus, though navigation
 * still happens.
 */
class AddEditCustomActivityBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditCustomActivityFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<AddEditCustomActivityView>(lifecycleOwner) {

    init {
        // The listener is tied to lifecycleOwner. The when is a statement with no else, so shared
        // events of any other type reach this channel and are silently ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> {
                    // Only one assignee is kept. A result of [A, B] assigns A, and an empty list
                    // sends no wish, so the current assignee stays.
                    event.users.firstOrNull()?.let { user ->
                        feature.accept(ChangeAssignedTo(user))
                    }
                }
                is ChooseContactsSharedEvent -> feature.accept(ChangeRelatedContacts(event.contacts))
                is ChooseDealsSharedEvent -> feature.accept(ChangeDeals(event.deals))
                is ChooseTagsSharedEvent -> feature.accept(ChangeTags(event.tags))
            }
        }

        // A null from the transformer is dropped by the binder, so only ActivitySaved with a
        // non-null outEventId reaches the shared feature. All other news produce nothing here.
        binder.bind(
            feature.news to sharedFeature using { news ->
                when (news) {
                    is ActivitySaved -> if (outEventId != null) {
                        // Keyed by outEventId, so whichever screen listens on that id receives the
                        // saved activity entity.
                        UpdateActivitySharedEvent(outEventId, news.activity)
                    } else {
                        // With no outbound channel, saving still triggers the ActivitySaved
                        // navigation bound below.
                        null
                    }
                    else -> null
                }
            }
        )

        // This when is an expression with no else branch, so every News subtype must be mapped. A
        // new News case will not compile until it gets a branch here. ActivitySaved is handled by
        // both this binding and the shared-bus binding above. Picker events pass the current
        // selection along with inEventId, so the picker's answer comes back through the listener
        // at the top of init.
        binder.bind(
            feature.news to coordinator using { news ->
                when (news) {
                    is CloseScreenClicked -> AddEditCustomActivityNavigationEvent.CloseScreenClicked
                    is NavigateBackClicked -> AddEditCustomActivityNavigationEvent.NavigateBackClicked(news.activityId, inEventId)
                    is ActivitySaved -> AddEditCustomActivityNavigationEvent.ActivitySaved(news.activity.activityId, inEventId)
                    is ChooseUsersClicked -> AddEditCustomActivityNavigationEvent.ChooseUsersClicked(news.users, inEventId)
                    is ChooseContactsClicked -> AddEditCustomActivityNavigationEvent.ChooseContactsClicked(news.contacts, inEventId)
                    is ChooseDealsClicked -> AddEditCustomActivityNavigationEvent.ChooseDealsClicked(news.deals, inEventId)
                    is ChooseTagsClicked -> AddEditCustomActivityNavigationEvent.ChooseTagsClicked(news.tags, inEventId)
                }
            }
        )
    }

    /**
     * Runs only once a view exists, unlike the init bindings, which are active for the whole
     * lifetime of the bindings object.
     */
    override fun setup(view: AddEditCustomActivityView) {
        // Nullable name, description and due date are shown as empty strings, so the view never
        // gets null text. isSaveAvailable needs a non-empty name, an assignee and an activity type
        // all at once. For example, name "Call" with an assignee but no type gives false.
        binder.bind(
            feature to view using { state ->
                AddEditCustomActivityView.ViewModel(
                    name = state.name.orEmpty(),
                    activityTypes = state.activityTypes,
                    activityType = state.activityType,
                    description = state.description.orEmpty(),
                    dueDateType = state.dueDateType,
                    dueDate = state.dueDate.orEmpty(),
                    assignedTo = state.assignedTo,
                    relatedContacts = state.relatedContacts,
                    relatedDeals = state.relatedDeals,
                    relatedNewDeals = state.relatedNewDeals,
                    tags = state.tags,
                    isCompleted = state.isCompleted,
                    dueDateTypesVisible = state.dueDateTypesVisible,
                    datePickerVisible = state.datePickerVisible,
                    timePickerVisible = state.timePickerVisible,
                    activityTypesVisible = state.activityTypesVisible,
                    isSaveAvailable = !state.name.isNullOrEmpty() && state.assignedTo != null && state.activityType != null,
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )

        // Each UI event maps to exactly one wish, and the feature decides from there which news,
        // and so which navigation, follows. For example, BackClicked becomes the CloseScreen wish
        // rather than going to the coordinator directly.
        binder.bind(
            view to feature using {
                // Used as an exhaustive expression with no else, so adding a UiEvent subtype
                // requires a branch here. Events that only show or hide pickers become Show/Hide
                // wishes, so visibility lives in feature state and is drawn back through the
                // binding above.
                when (it) {
                    is UiEvent.BackClicked -> CloseScreen
                    is UiEvent.SaveClicked -> SaveActivity
                    is UiEvent.CompleteClicked -> CompleteActivity(it.completedTime)
                    is UiEvent.NameChanged -> ChangeName(it.name)
                    is UiEvent.DescriptionChanged -> ChangeDescription(it.description)
                    is UiEvent.DueDateTypeChanged -> ChangeDueDateType(it.dueDateType)
                    is UiEvent.DueDateChanged -> ChangeDueDate(it.date)
                    is UiEvent.ActivityTypeChanged -> ChangeActivityType(it.type)
                    is UiEvent.ActivityTypeClicked -> ShowCustomTypes
                    is UiEvent.ActivityTypesHidden -> HideCustomTypes
                    is UiEvent.AssignedToClicked -> ShowUsers
                    is UiEvent.DueDateTypeClicked -> ShowDueDateTypes
                    is UiEvent.DueDateTypesHidden -> HideDueDateTypes
                    is UiEvent.DueDateClicked -> ShowDatePicker
                    is UiEvent.DueDateCanceled -> HideDatePicker
                    is UiEvent.DueTimeClicked -> ShowTimePicker
                    is UiEvent.DueTimeCanceled -> HideTimePicker
                    is UiEvent.RelatedContactsClicked -> ShowContacts
                    is UiEvent.RelatedDealsClicked -> ShowDeals
                    is UiEvent.TagsClicked -> ShowTags
                }
            }
        )
    }
}
