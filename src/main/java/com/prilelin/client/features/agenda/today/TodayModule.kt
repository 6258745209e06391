/*
 * Koin definitions for the today screen, scoped to each TodayFragment so the view and bindings
 * share that fragment's scope. The widgets are passed on to the feature, and the other
 * collaborators come from the container.
 */
package com.prilelin.client.features.agenda.today

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.TodayWidgetEntity
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val todayModule = module {
    scope(named<TodayFragment>()) {
        scoped<TodayView> { TodayView() }
        // Parameters are destructured by position in the order the fragment passes them: lifecycle
        // owner, widgets, then incoming event id.
        scoped<AndroidBindings<TodayView>> { (lifecycleOwner: LifecycleOwner, widgets: List<TodayWidgetEntity>, inEventId: String) ->
            val feature: TodayFeature = get { parametersOf(widgets) }
            val sharedFeature: SharedFeature = get()
            val coordinator: Coordinator = get()
            val sender: AnalyticsSender = get()
            TodayBindings(lifecycleOwner, feature, sharedFeature, inEventId, coordinator, sender)
        }
    }
}
