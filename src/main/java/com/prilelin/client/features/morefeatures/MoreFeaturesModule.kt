/*
 * Koin definitions for the more-features screen, scoped to MoreFeaturesFragment so each fragment
 * scope gets its own view and bindings. The activity and lifecycle owner arrive as parameters from
 * the fragment's inject calls.
 */
package com.prilelin.client.features.morefeatures

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.module.Module
import org.koin.dsl.module

private val moreFeaturesModule = module {

    scope<MoreFeaturesFragment> {
        scoped { (activity: AppCompatActivity) ->
            MoreFeaturesView(activity = activity)
        }

        // Declared as AndroidBindings<MoreFeaturesView> so it matches the type the fragment
        // injects.
        scoped<AndroidBindings<MoreFeaturesView>> { (lifecycleOwner: LifecycleOwner) ->
            MoreFeaturesBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(),
                analyticsSender = get(),
                coordinator = get()
            )
        }
    }
}

fun getMoreFeaturesModule(): Module = moreFeaturesModule
