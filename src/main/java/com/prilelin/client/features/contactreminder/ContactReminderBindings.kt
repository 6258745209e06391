/*
 * Connects the contact reminder screen to its feature, to the shared event bus and to navigation.
 * The feature's state is drawn as the period and a validation flag, and view events become wishes.
 * A save sends the period both out on outEventId and to the coordinator.
 */
package com.prilelin.client.features.contactreminder

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateContactReminderSharedEvent
import com.prilelin.client.domain.errors.ValidationError

class ContactReminderBindings(
    viewLifecycle: LifecycleOwner,
    private val feature: ContactReminderFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ContactReminderView>(viewLifecycle) {

    init {
        // Only SaveClicked leaves as a shared event, carrying the chosen period; other news maps
        // to null.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is ContactReminderFeature.News.SaveClicked -> UpdateContactReminderSharedEvent(eventId = outEventId, period = it.period)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            when (it) {
                ContactReminderFeature.News.BackClicked -> ContactReminderNavigationEvent.BackClicked
                is ContactReminderFeature.News.SaveClicked -> ContactReminderNavigationEvent.SaveClicked(it.period)
            }
        })
    }

    override fun setup(view: ContactReminderView) {
        // validationErrorVisible is true only when the error is a ValidationError; any other
        // error, or none, leaves it false.
        binder.bind(feature to view using {
            ContactReminderView.ViewModel(
                period = it.period,
                validationErrorVisible = it.error is ValidationError
            )
        })

        // This when has no else, so each UiEvent kind needs a case.
        binder.bind(view to feature using {
            when (it) {
                ContactReminderView.UiEvent.BackClicked -> ContactReminderFeature.Wish.NavigateBack
                ContactReminderView.UiEvent.SaveClicked -> ContactReminderFeature.Wish.SavePeriod
                is ContactReminderView.UiEvent.PeriodChanged -> ContactReminderFeature.Wish.ChangedPeriod(it.period)
            }
        })
    }
}
