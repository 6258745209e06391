/*
 * Declares the Koin definitions for the live profile screen, each scoped to a LiveProfileFragment
 * instance, so one fragment keeps a single view and a single bindings object for its scope.
 */
package com.prilelin.client.features.liveprofile

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val liveProfileModule = module {
    fun inEventId() = "event_id:to_live_profile"

    scope<LiveProfileFragment> {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            LiveProfileView(
                activity = activity,
                fragmentManager = fragmentManager
            )
        }

        // Built with the fragment as lifecycle owner; the feature is resolved with the social
        // profile link, and the fixed inEventId is paired with the caller's nullable outEventId.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, socialProfileLink: String, outEventId: String?) ->
            LiveProfileBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(socialProfileLink) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                outEventId = outEventId,
                analyticsSender = get<AnalyticsSender>(),
                coordinator = get<Coordinator>()
            )
        }
    }
}
