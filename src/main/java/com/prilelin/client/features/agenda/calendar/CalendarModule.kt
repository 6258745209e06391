/*
 * Declares, inside each CalendarFragment's Koin scope, the calendar view and the bindings that
 * link it to the calendar, shared and navigation objects.
 */
package com.prilelin.client.features.agenda.calendar

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module

val calendarModule = module {
    scope<CalendarFragment>{
        scoped {(fm:FragmentManager) -> CalendarView(fm) }
        // Parameters arrive in the order the fragment passes them, the fragment as lifecycle owner
        // and then the event id, and later lookups in the same scope reuse the first instance.
        scoped<AndroidBindings<CalendarView>> { (lifecycleOwner: LifecycleOwner, inEventId: String) ->
            CalendarBindings(
                lifecycleOwner,
                get<CalendarFeature>(),
                get<SharedFeature>(),
                inEventId,
                get<Coordinator>()
            )
        }
    }
}
