/*
 * Wires a call editing feature to the screen in both directions. Chooser screens reply through the
 * shared feature under inEventId, and their results become wishes. The feature's news goes out by
 * two routes: as an optional update event under outEventId, and as navigation events for the
 * coordinator. Each navigation event passes inEventId on, so the chooser replies find their way
 * back. The bindings in init exist as soon as the object does, while setup adds the two view
 * bindings, from state to ViewModel and from UI events to wishes, once a view is given.
 */
package com.prilelin.client.features.addeditcall

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseDealsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

/**
 * Connects the feature to the view, to results from chooser screens, to the coordinator and to
 * the outgoing call update.
 */
class AddEditCallBindings(
    viewLifecycleOwner: LifecycleOwner,
    private val feature: AddEditCallFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<AddEditCallView>(viewLifecycleOwner) {

    /**
     * The listener is tied to viewLifecycleOwner, and each event yields at most one wish, which is
     * passed to feature.accept.
     */
    init {
        // Chooser results arrive under inEventId; other events are dropped.
        sharedFeature.setSharedEventListener(
            eventId = inEventId,
            lifecycleOwner = viewLifecycleOwner,
            listener = { _, sharedEvent: SharedEvent ->
                when (sharedEvent) {
                    // Only the first chosen user becomes the assignee.
                    is ChooseUsersSharedEvent -> sharedEvent.users.firstOrNull()?.let {
                        // An empty user list gives null here, so nothing is sent to the feature.
                        AddEditCallFeature.Wish.ChangeAssignedTo(it)
                    }
                    is ChooseContactsSharedEvent -> AddEditCallFeature.Wish.ChangeRelatedContacts(sharedEvent.contacts)
                    is ChooseDealsSharedEvent -> AddEditCallFeature.Wish.ChangeDeals(sharedEvent.deals)
                    is ChooseTagsSharedEvent -> AddEditCallFeature.Wish.ChangeTags(sharedEvent.tags)
                    else -> null
                }?.let { feature.accept(it) }
            }
        )

        // With no outEventId no update is published.
        binder.bind(feature.news to sharedFeature using { news: AddEditCallFeature.News ->
            when (news) {
                is AddEditCallFeature.News.CallSaved -> outEventId?.let { UpdateCallSharedEvent(it, news.call) }
                else -> null
            }
        })

        // Every chooser gets inEventId, so its result comes back to the listener above.
        binder.bind(feature.news to coordinator using { news: AddEditCallFeature.News ->
            when (news) {
                // CallSaved is handled by both bindings: the shared event carries the whole call,
                // while the coordinator gets only its activityId together with inEventId.
                // NavigateBackClicked likewise passes on the activityId from the news.
                AddEditCallFeature.News.CloseScreenClicked -> AddEditCallNavigationEvent.CloseScreenClicked
                is AddEditCallFeature.News.NavigateBackClicked ->
                    AddEditCallNavigationEvent.NavigateBackClicked(news.activityId, inEventId)
                is AddEditCallFeature.News.CallSaved ->
                    AddEditCallNavigationEvent.CallSaved(news.call.activityId, inEventId)
                is AddEditCallFeature.News.ChooseUsersClicked ->
                    AddEditCallNavigationEvent.ChooseUsersClicked(news.users, inEventId)
                is AddEditCallFeature.News.ChooseContactsClicked ->
                    AddEditCallNavigationEvent.ChooseContactsClicked(news.contacts, inEventId)
                is AddEditCallFeature.News.ChooseDealsClicked ->
                    AddEditCallNavigationEvent.ChooseDealsClicked(news.deals, inEventId)
                is AddEditCallFeature.News.ChooseTagsClicked ->
                    AddEditCallNavigationEvent.ChooseTagsClicked(news.tags, inEventId)
            }
        })
    }

    /**
     * Each state is mapped in full: a null name, description, phone number or due date is shown as
     * an empty string, and the picker flags are copied as they are. Example: a name of "" counts
     * as missing just like null, so isSaveAvailable is false even when an assignee is set.
     */
    override fun setup(view: AddEditCallView) {
        // As for tasks, saving is offered once there is a name and an assignee.
        binder.bind(feature to view using { state: AddEditCallFeature.State ->
            AddEditCallView.ViewModel(
                name = state.name.orEmpty(),
                description = state.description.orEmpty(),
                duration = state.duration,
                phoneNumber = state.phoneNumber.orEmpty(),
                callResolution = state.callResolution,
                dueDate = state.dueDate.orEmpty(),
                assignedTo = state.assignedTo,
                relatedContacts = state.relatedContacts,
                deals = state.deals,
                newDeals = state.newDeals,
                tags = state.tags,
                datePickerVisible = state.isDatePickerVisible,
                timePickerVisible = state.isTimePickerVisible,
                isCallResolutionsVisible = state.isCallResolutionsVisible,
                isSaveAvailable = !state.name.isNullOrEmpty() && state.assignedTo != null,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Each UI event maps to exactly one wish: clicks and cancels become wishes without
        // arguments, and change events pass their data on, with CallResolutionChanged also
        // carrying the completion time.
        binder.bind(view to feature using { uiEvent: AddEditCallView.UiEvent ->
            when (uiEvent) {
                AddEditCallView.UiEvent.BackClicked -> AddEditCallFeature.Wish.CloseScreen
                AddEditCallView.UiEvent.SaveClicked -> AddEditCallFeature.Wish.SaveCall
                AddEditCallView.UiEvent.AssignedToClicked -> AddEditCallFeature.Wish.ShowUsers
                AddEditCallView.UiEvent.CallResolutionClicked -> AddEditCallFeature.Wish.ShowCallResolutions
                // Hiding the resolution list is sent as its own wish, so the state's
                // isCallResolutionsVisible matches what the view shows.
                AddEditCallView.UiEvent.CallResolutionsHidden -> AddEditCallFeature.Wish.HideCallResolutions
                AddEditCallView.UiEvent.DueDateClicked -> AddEditCallFeature.Wish.ShowDatePicker
                // Cancelling only hides the date picker; a chosen date arrives separately as
                // DueDateChanged.
                AddEditCallView.UiEvent.DueDateCanceled -> AddEditCallFeature.Wish.HideDatePicker
                AddEditCallView.UiEvent.DueTimeClicked -> AddEditCallFeature.Wish.ShowTimePicker
                AddEditCallView.UiEvent.DueTimeCanceled -> AddEditCallFeature.Wish.HideTimePicker
                AddEditCallView.UiEvent.TagsClicked -> AddEditCallFeature.Wish.ShowTags
                AddEditCallView.UiEvent.DealsClicked -> AddEditCallFeature.Wish.ShowDeals
                AddEditCallView.UiEvent.RelatedContactsClicked -> AddEditCallFeature.Wish.ShowContacts
                is AddEditCallView.UiEvent.NameChanged -> AddEditCallFeature.Wish.ChangeName(uiEvent.name)
                is AddEditCallView.UiEvent.PhoneNumberChanged -> AddEditCallFeature.Wish.ChangePhoneNumber(uiEvent.phoneNumber)
                is AddEditCallView.UiEvent.CallResolutionChanged ->
                    AddEditCallFeature.Wish.ChangeCallResolution(uiEvent.resolution, uiEvent.completedTime)
                is AddEditCallView.UiEvent.DurationChanged -> AddEditCallFeature.Wish.ChangeDuration(uiEvent.duration)
                is AddEditCallView.UiEvent.DescriptionChanged -> AddEditCallFeature.Wish.ChangeDescription(uiEvent.description)
                is AddEditCallView.UiEvent.DueDateChanged -> AddEditCallFeature.Wish.ChangeDueDate(uiEvent.date)
            }
        })
    }
}
