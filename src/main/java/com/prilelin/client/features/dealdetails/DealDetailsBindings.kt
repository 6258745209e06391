/*
 * Wires a deal details MVI feature to its view, to other screens through a shared event bus, to
 * analytics and to navigation. Shared events addressed to inEventId come in and become feature
 * wishes. Feature news goes out in three ways: as shared events under outEventId, as an analytics
 * event, and as navigation events that carry inEventId so that opened screens can reply to this
 * one. The bindings made in init are active from construction. The state-to-view and
 * view-to-feature bindings exist only once setup is called with a view.
 */
package com.prilelin.client.features.dealdetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError

/**
 * inEventId is the channel this screen listens on and hands to the screens it opens. outEventId,
 * when non-null, is the channel used to tell the opening screen that the deal was loaded, saved or
 * deleted.
 */
class DealDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: DealDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator,
) : AndroidBindings<DealDetailsView>(lifecycleOwner) {

    init {
        // An updated deal is applied directly. Contact updates or deletions trigger a full reload
        // because the deal state holds contact data (primary and related contacts). Any other
        // shared event type matches no branch and is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateDealSharedEvent -> feature.accept(DealDetailsFeature.Wish.UpdateDeal(event.deal))
                is UpdateContactSharedEvent -> feature.accept(DealDetailsFeature.Wish.LoadDeal)
                is DeleteContactSharedEvent -> feature.accept(DealDetailsFeature.Wish.LoadDeal)
            }
        }

        // The binder sends nothing for a null result, so with no outEventId, loads, saves and
        // deletes stay local to this screen.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is DealDetailsFeature.News.DealLoaded ->
                    if (outEventId != null) {
                        // Both a load and a save publish the whole deal to the outEventId
                        // listener, so it receives current data even when the user only viewed the
                        // deal.
                        UpdateDealSharedEvent(outEventId, news.deal)
                    } else {
                        null
                    }

                is DealDetailsFeature.News.DealSaved ->
                    if (outEventId != null) {
                        UpdateDealSharedEvent(outEventId, news.deal)
                    } else {
                        null
                    }

                is DealDetailsFeature.News.DealDeleted ->
                    if (outEventId != null) {
                        // Deletion is announced as an activity deletion on the same channel. The
                        // coordinator binding below also navigates back for this same news.
                        DeleteActivitySharedEvent(outEventId)
                    } else {
                        null
                    }

                else -> null
            }
        })

        // Only a successful load is reported to analytics; every other news item maps to null and
        // is not sent.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is DealDetailsFeature.News.DealLoaded -> AnalyticsEvent.ViewedDealDetails("")
                else -> null
            }
        })

        // Each screen opened from here receives inEventId, so its result comes back through the
        // shared event listener above. EditClicked also passes outEventId along. A deleted deal
        // navigates back exactly like a back press, and news types not listed map to null and
        // cause no navigation.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is DealDetailsFeature.News.BackClicked -> DealDetailsNavigationEvent.BackClicked
                is DealDetailsFeature.News.DealDeleted -> DealDetailsNavigationEvent.BackClicked
                is DealDetailsFeature.News.EditClicked ->
                    DealDetailsNavigationEvent.EditClicked(news.activityId, inEventId, outEventId)
                is DealDetailsFeature.News.ShowContactClicked ->
                    DealDetailsNavigationEvent.ShowContactClicked(news.contactId, inEventId)
                is DealDetailsFeature.News.AddNoteClicked ->
                    DealDetailsNavigationEvent.AddNoteClicked(news.deal, inEventId)
                is DealDetailsFeature.News.AddTaskClicked ->
                    DealDetailsNavigationEvent.AddTaskClicked(news.deal, news.isCompleted, news.description, inEventId)
                is DealDetailsFeature.News.AddEventClicked ->
                    DealDetailsNavigationEvent.AddEventClicked(news.deal, inEventId)
                is DealDetailsFeature.News.AddCustomActivityClicked ->
                    DealDetailsNavigationEvent.AddCustomActivityClicked(news.deal, news.typeId, news.isCompleted, inEventId)
                is DealDetailsFeature.News.AddCallClicked ->
                    DealDetailsNavigationEvent.AddCallClicked(news.deal, inEventId)
                is DealDetailsFeature.News.AddMessageClicked ->
                    DealDetailsNavigationEvent.AddMessageClicked(inEventId)
                else -> null
            }
        })
    }

    /**
     * Called with the view once it exists; these two bindings connect state and UI events in both
     * directions, in addition to the bindings made in init.
     */
    override fun setup(view: DealDetailsView) {
        // Nullable state fields are replaced by display defaults: a missing name, description or
        // date becomes an empty string, a missing probability becomes 0 and a missing amount
        // becomes the text "0". isLoadingError is true only for a DataLoadingError, while the
        // error itself is still passed on for other failures.
        binder.bind(feature to view using { state ->
            DealDetailsView.ViewModel(
                name = state.name ?: "",
                description = state.description ?: "",
                closedDate = state.closedDate ?: "",
                expectedCloseDate = state.expectedCloseDate ?: "",
                assignedTo = state.assignedTo,
                primaryContact = state.primaryContact,
                relatedContacts = state.relatedContacts,
                privacy = state.privacy,
                pipeline = state.pipeline,
                stage = state.stage,
                probability = state.probability ?: 0,
                amount = state.amount ?: "0",
                status = state.status,
                optionsMenuVisible = state.optionsMenuVisible,
                wonReasonVisible = state.wonReasonVisible,
                lostReasonVisible = state.lostReasonVisible,
                scheduleMenuVisible = state.scheduleMenuVisible,
                logMenuVisible = state.logMenuVisible,
                activityTypes = state.activityTypes,
                isLoading = state.isLoading,
                isLoadingError = state.error is DataLoadingError,
                error = state.error,
            )
        })

        // The when has no else branch and is the lambda's result, so each UiEvent must map to a
        // wish. SendEmailClicked becomes AddMessage, whose AddMessageClicked news is routed to
        // navigation in init.
        binder.bind(view to feature using { event ->
            when (event) {
                is DealDetailsView.UiEvent.BackClicked -> DealDetailsFeature.Wish.CloseScreen
                is DealDetailsView.UiEvent.EditClicked -> DealDetailsFeature.Wish.EditDeal
                is DealDetailsView.UiEvent.ReopenClicked -> DealDetailsFeature.Wish.ReopenDeal
                is DealDetailsView.UiEvent.WonClicked -> DealDetailsFeature.Wish.WonDeal
                is DealDetailsView.UiEvent.LostClicked -> DealDetailsFeature.Wish.LostDeal
                is DealDetailsView.UiEvent.DeleteClicked -> DealDetailsFeature.Wish.DeleteDeal
                is DealDetailsView.UiEvent.OptionsMenuClicked -> DealDetailsFeature.Wish.ShowOptionsMenu
                is DealDetailsView.UiEvent.OptionsMenuCanceled -> DealDetailsFeature.Wish.HideOptionsMenu
                is DealDetailsView.UiEvent.ShowContactClicked -> DealDetailsFeature.Wish.ShowContact(event.contactId)
                is DealDetailsView.UiEvent.WonReasonSaved -> DealDetailsFeature.Wish.SaveWonReason(
                    amount = event.amount,
                    date = event.date,
                    reason = event.reason,
                )
                is DealDetailsView.UiEvent.WonReasonSkipped -> DealDetailsFeature.Wish.SkipWonReason
                is DealDetailsView.UiEvent.WonReasonCanceled -> DealDetailsFeature.Wish.CancelWonReason
                is DealDetailsView.UiEvent.LostReasonSaved -> DealDetailsFeature.Wish.SaveLostReason(
                    date = event.date,
                    reason = event.reason,
                )
                is DealDetailsView.UiEvent.LostReasonSkipped -> DealDetailsFeature.Wish.SkipLostReason
                is DealDetailsView.UiEvent.LostReasonCanceled -> DealDetailsFeature.Wish.CancelLostReason
                is DealDetailsView.UiEvent.AddNoteClicked -> DealDetailsFeature.Wish.AddNote
                is DealDetailsView.UiEvent.ScheduleActivityClicked -> DealDetailsFeature.Wish.ShowScheduleActivityMenu
                is DealDetailsView.UiEvent.ScheduleActivityCanceled -> DealDetailsFeature.Wish.HideScheduleActivityMenu
                is DealDetailsView.UiEvent.LogActivityClicked -> DealDetailsFeature.Wish.ShowLogActivityMenu
                is DealDetailsView.UiEvent.LogActivityCanceled -> DealDetailsFeature.Wish.HideLogActivityMenu
                is DealDetailsView.UiEvent.AddTaskClicked -> DealDetailsFeature.Wish.AddTask
                is DealDetailsView.UiEvent.AddEventClicked -> DealDetailsFeature.Wish.AddEvent
                is DealDetailsView.UiEvent.AddCustomActivityClicked -> DealDetailsFeature.Wish.AddCustomActivity(event.typeId)
                is DealDetailsView.UiEvent.AddCallClicked -> DealDetailsFeature.Wish.AddCall
                is DealDetailsView.UiEvent.SendEmailClicked -> DealDetailsFeature.Wish.AddMessage
            }
        })
    }

}
