/*
 * Registers the call details screen's dependencies under a scope tied to CallDetailsFragment, so
 * each fragment instance gets its own view and bindings. The view is built from an activity and a
 * fragment manager. The bindings combine a feature resolved with the activity id, the shared
 * feature and the coordinator.
 */
package com.prilelin.client.features.calldetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val callDetailsModule = module {
    // The inbound event id is the same constant for every call details instance.
    fun inEventId() = "event_id:to_call_details"

    scope<CallDetailsFragment> {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            CallDetailsView(
                activity = activity,
                fragmentManager = fragmentManager
            )
        }
        // Parameters are destructured by position, so callers must pass owner, activity id and a
        // nullable out-event id in that order. The cast makes Koin register this definition as
        // AndroidBindings<CallDetailsView>.
        scoped { (owner: LifecycleOwner, activityId: String, outEventId: String?) ->
            CallDetailsBindings(
                lifecycleOwner = owner,
                feature = get { parametersOf(activityId) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            ) as AndroidBindings<CallDetailsView>
        }
    }
}
