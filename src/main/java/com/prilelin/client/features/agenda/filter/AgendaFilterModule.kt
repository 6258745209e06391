/*
 * Registers Koin definitions that live only inside an AgendaFilterFragment scope. The view is
 * built from the activity the caller passes. The bindings take the lifecycle owner and outgoing
 * event id from the caller, resolve three other dependencies from the container, and use a fixed
 * incoming id.
 */
package com.prilelin.client.features.agenda.filter

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.dsl.module

val agendaFilterModule = module {
    scope<AgendaFilterFragment> {
        scoped { (activity: AppCompatActivity) -> AgendaFilterView(activity) }

        scoped<AndroidBindings<*>> {
            (
                lifecycleOwner: LifecycleOwner,
                outEventId: String
            ) -> AgendaFilterBindings(
                lifecycleOwner,
                get(),
                get(),
                inEventId(),
                outEventId,
                get()
            )
        }
    }
}

/**
 * Fixed id for events coming into this screen, unlike the outgoing id, which each caller supplies.
 */
private fun inEventId() = "event_id:to_agenda_filter"
