/*
 * Wires the repetition feature to its view and to two consumers of its news, all under the given
 * lifecycle owner. The news bindings are made in init and do not depend on the view. setup adds
 * the pair that renders State as a ViewModel and turns UI events back into wishes. Each news item
 * is mapped twice. A save sends the rule to sharedFeature as a ChooseEventRepetitionSharedEvent
 * under outEventId, and asks the coordinator to close. Back reaches only the coordinator.
 */
package com.prilelin.client.features.customeventrepetition

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseEventRepetitionSharedEvent
import com.prilelin.client.domain.errors.ValidationError

/**
 * Connects the feature to the view, sends the saved rule back under outEventId and closes the
 * screen.
 */
class CustomEventRepetitionBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CustomEventRepetitionFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<CustomEventRepetitionView>(lifecycleOwner) {

    init {
        // This transformer returns null for BackClicked, and the binder passes a null result on to
        // nothing. So only a save reaches sharedFeature, while both news kinds reach the
        // coordinator below.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is CustomEventRepetitionFeature.News.SaveClicked ->
                    ChooseEventRepetitionSharedEvent(outEventId, news.recurrenceRule)
                CustomEventRepetitionFeature.News.BackClicked -> null
            }
        })
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is CustomEventRepetitionFeature.News.SaveClicked -> CustomEventRepetitionNavigationEvent.SaveClicked
                CustomEventRepetitionFeature.News.BackClicked -> CustomEventRepetitionNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: CustomEventRepetitionView) {
        // Only a ValidationError in state shows the validation message. Any other error, or none,
        // leaves validationErrorVisible false.
        binder.bind(feature to view using { state ->
            CustomEventRepetitionView.ViewModel(
                interval = state.interval,
                frequency = state.frequency,
                byDays = state.byDays,
                frequencyValuesVisible = state.frequencyValuesVisible,
                validationErrorVisible = state.error is ValidationError
            )
        })
        // Opening and cancelling the frequency list are sent to the feature as wishes. Its
        // frequencyValuesVisible in State, not the view, then decides whether the list is shown.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                CustomEventRepetitionView.UiEvent.BackClicked -> CustomEventRepetitionFeature.Wish.NavigateBack
                CustomEventRepetitionView.UiEvent.SaveClicked -> CustomEventRepetitionFeature.Wish.SaveEventRepetition
                CustomEventRepetitionView.UiEvent.FrequencyClicked -> CustomEventRepetitionFeature.Wish.ShowFrequencyValues
                CustomEventRepetitionView.UiEvent.FrequencyValuesCanceled -> CustomEventRepetitionFeature.Wish.HideFrequencyValues
                is CustomEventRepetitionView.UiEvent.IntervalChanged -> CustomEventRepetitionFeature.Wish.ChangedInterval(uiEvent.interval)
                is CustomEventRepetitionView.UiEvent.FrequencyChanged -> CustomEventRepetitionFeature.Wish.ChangedFrequency(uiEvent.frequency)
                is CustomEventRepetitionView.UiEvent.ByDaysChanged -> CustomEventRepetitionFeature.Wish.ChangedByDays(uiEvent.byDays)
            }
        })
    }
}
