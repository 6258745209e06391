/*
 * Koin definitions for the event-details screen, both scoped to an EventDetailsFragment. Each
 * fragment scope therefore gets one view and one bindings instance, built from the parameters
 * supplied when they are first resolved.
 */
package com.prilelin.client.features.eventdetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NotificationType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val eventDetailsModule = module {
    scope<EventDetailsFragment> {
        // The view receives only whether a phone event exists, not the event itself.
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager, phoneEvent: EventEntity?) ->
            EventDetailsView(activity, fragmentManager, phoneEvent != null)
        }
        // The feature is resolved with the activity id, phone event and notification type. The
        // shared feature, analytics sender and coordinator are resolved without parameters, and
        // the fixed inEventId string is passed on every creation.
        scoped<AndroidBindings<EventDetailsView>> { (lifecycleOwner: LifecycleOwner, activityId: String,
                     phoneEvent: EventEntity?, notificationType: NotificationType?, outEventId: String?) ->
            EventDetailsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(activityId, phoneEvent, notificationType) },
                sharedFeature = get(),
                inEventId = inEventId(),
                outEventId = outEventId,
                analyticsSender = get(),
                coordinator = get()
            )
        }
    }
}

private fun inEventId() = "event_id:to_event_details"
