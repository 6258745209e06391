/*
 * Declares Koin definitions in the CustomEventRepetitionFragment scope, giving each fragment
 * instance its own view and bindings.
 */
package com.prilelin.client.features.customeventrepetition

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.module.Module
import org.koin.dsl.module

val customEventRepetitionModule: Module = module {

    scope<CustomEventRepetitionFragment> {
        scoped { (activity: AppCompatActivity) ->
            CustomEventRepetitionView(activity)
        }
        // Destructures the fragment's parameters in order, lifecycle owner then event id. The
        // star-projected type still matches the fragment's typed request because Koin keys
        // definitions by class.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, eventId: String) ->
            CustomEventRepetitionBindings(
                    lifecycleOwner,
                    get<CustomEventRepetitionFeature>(),
                    get<SharedFeature>(),
                    eventId,
                    get<Coordinator>()
            )
        }
    }
}
