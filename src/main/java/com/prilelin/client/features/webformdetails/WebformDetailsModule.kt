/*
 * Declares the Koin definitions for the webform details screen inside the WebformDetailsFragment
 * scope. Each is created once per fragment scope, so only the parameters passed on the first
 * request are used. The bindings pull the feature with the webform and response id, and the shared
 * feature and coordinator come from other modules.
 */
package com.prilelin.client.features.webformdetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.WebformEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val webformDetailsModule = module {
    scope<WebformDetailsFragment> {
        // Parameters are matched by position, so the fragment must pass the activity first and the
        // fragment manager second.
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            WebformDetailsView(
                activity = activity,
                fragmentManager = fragmentManager
            )
        }

        // Registered under the AndroidBindings type the fragment injects. The parameter order
        // (owner, webform, responseId, outEventId) must match the fragment's parametersOf.
        scoped<AndroidBindings<WebformDetailsView>> { (
            lifecycleOwner: LifecycleOwner,
            webform: WebformEntity,
            responseId: String?,
            outEventId: String
        ) ->
            WebformDetailsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(parameters = { parametersOf(webform, responseId) }),
                sharedFeature = get(),
                // Id under which this screen listens for shared events
                inEventId = "event_id:to_webform_details",
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}
