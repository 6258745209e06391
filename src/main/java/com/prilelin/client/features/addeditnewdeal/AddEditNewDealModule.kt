/*
 * Koin definitions scoped to an AddEditNewDealFragment give each fragment scope its own view and
 * bindings instances. The bindings connect the fragment's lifecycle owner to a feature resolved
 * with the screen type and bundle, plus the shared feature, analytics sender and coordinator taken
 * from the container.
 */
package com.prilelin.client.features.addeditnewdeal

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

private val inEvent = "event_id:to_add_edit_new_deal"

val addEditNewDealModule = module {
    // Objects defined with scoped live as long as the fragment's scope, so repeated lookups within
    // one scope return the same instance.
    scope<AddEditNewDealFragment> {
        // Parameters are positional here too: activity, fragment manager, then screen type.
        scoped { (activity: AppCompatActivity, fragMgr: FragmentManager, screenType: ScreenType) ->
            AddEditNewDealView(activity, fragMgr, screenType)
        }
        // Koin parameters are destructured by position, so callers must pass them in this order. A
        // null inEventId falls back to the fixed inbound event id.
        scoped<AndroidBindings<AddEditNewDealView>> { (lifecycleOwner: LifecycleOwner, screenType: ScreenType, arg: AddEditNewDealBundle, outEventId: String, inEventId: String?) ->
            AddEditNewDealBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(screenType, arg) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId ?: inEvent,
                outEventId = outEventId,
                analyticsSender = get(),
                coordinator = get()
            )
        }
    }
}
