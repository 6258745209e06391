/*
 * Declares the Koin definitions for the agenda screen, scoped to AgendaFragment. A single tab list
 * (Today, then Calendar, each with its own event id) is built once with the module. The pager
 * adapter and the feature share it, so both see the same tabs in the same order.
 */
package com.prilelin.client.features.agenda

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

private fun inEventId() = "event_id:to_agenda"

private fun toTodayInEventId() = "event_id:to_today"

private fun toCalendarInEventId() = "event_id:to_calendar"

val agendaModule = module {
    val tabs = listOf(
        AgendaScreenType.Today(toTodayInEventId()),
        AgendaScreenType.Calendar(toCalendarInEventId())
    )

    scope<AgendaFragment> {
        // Destructured by position, so the order must match AgendaFragment's parametersOf:
        // activity, fragment, child fragment manager, flag.
        scoped { (activity: AppCompatActivity, fragment: Fragment, fragmentManager: FragmentManager, hasNavigateBack: Boolean) ->
            AgendaView(activity, fragmentManager, hasNavigateBack) {
                // The adapter comes from this lambda, which is given to AgendaView, and uses the
                // shared tabs list.
                AgendaPagerAdapter(fragment, tabs)
            }
        }

        // Here the lifecycle owner is the fragment itself, passed with parametersOf(this).
        scoped<AndroidBindings<AgendaView>> { (lifecycle: LifecycleOwner) ->
            AgendaBindings(
                lifecycle,
                feature = get<AgendaFeature> { parametersOf(tabs) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                coordinator = get<Coordinator>(),
                analyticsSender = get<AnalyticsSender>()
            )
        }
    }
}
