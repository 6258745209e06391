/*
 * Koin definitions scoped to ContactFragment, one instance per fragment scope. The ContactView
 * takes the activity, the fragment's activity and its child fragment manager. The bindings join a
 * ContactFeature, built from the contact id, duplicates flag and pipeline id, with the
 * SharedFeature, analytics, the Coordinator and the outgoing and incoming event ids.
 */
package com.prilelin.client.features.contact

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val contactModule = module {
    // Fixed incoming event id passed to every ContactBindings built here.
    fun inEventId() = "event_id:to_contact"

    scope(named<ContactFragment>()) {
        scoped { (activity: AppCompatActivity, fragment: Fragment) ->
            ContactView(
                activity, fragment.requireActivity(),
                fragment.childFragmentManager
            )
        }

        // Positional parameters must follow the order of the fragment's parametersOf call;
        // outEventId goes to the bindings, not to ContactFeature.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, contactId: String, showDuplicates: Boolean, pipelineId: String?, outEventId: String?) ->
            ContactBindings(
                lifecycleOwner,
                get<ContactFeature> { parametersOf(contactId, showDuplicates, pipelineId) },
                get<SharedFeature>(),
                outEventId,
                inEventId(),
                get<AnalyticsSender>(),
                get<Coordinator>()
            )
        }
    }
}
