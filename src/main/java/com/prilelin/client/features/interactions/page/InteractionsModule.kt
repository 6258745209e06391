/*
 * Declares the Koin definitions for the interactions page inside the InteractionsFragment scope,
 * so each fragment scope gets its own view and bindings.
 */
package com.prilelin.client.features.interactions.page

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val interactionsModule = module {
    scope<InteractionsFragment> {
        scoped { (childFragmentManager: FragmentManager) ->
            InteractionsView(
                childFragmentManager
            )
        }
        // Parameters are destructured by position to match the fragment's parametersOf(this,
        // bundle, inEventId, outEventId), and the bundle is passed on to resolve one of the
        // bindings' dependencies.
        scoped<AndroidBindings<InteractionsView>> { (lifecycleOwner: LifecycleOwner, bundle: InteractionsBundle, inEventId: String, outEventId: String) ->
            InteractionsBindings(
                lifecycleOwner,
                get { parametersOf(bundle) },
                get(),
                inEventId,
                outEventId,
                coordinator = get()
            )
        }
    }
}
