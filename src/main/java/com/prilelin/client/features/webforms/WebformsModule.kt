/*
 * Declares how the webforms view and bindings are built inside the fragment's Koin scope, from the
 * parameters the fragment passes, so each fragment instance gets its own pair.
 */
package com.prilelin.client.features.webforms

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val webformsModule = module {
    fun inEventId() = "event_id:to_webforms"

    scope<WebformsFragment> {
        // Scoped definitions are built once per scope, so parameters passed on later lookups in
        // the same scope are ignored.
        scoped { (activity: AppCompatActivity, hasNavigateBack: Boolean) ->
            WebformsView(
                activity = activity,
                hasNavigateBack = hasNavigateBack
            )
        }
        scoped<AndroidBindings<WebformsView>> {
            (
                lifecycleOwner: LifecycleOwner,
                webformId: String?,
                responseId: String?,
                assignedForCurrentUser: Boolean
            ) ->
            WebformsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get {
                    // The feature is resolved from the wider graph with the same webform, response
                    // and assignment values.
                    parametersOf(
                        webformId,
                        responseId,
                        assignedForCurrentUser
                    )
                },
                sharedFeature = get(),
                inEventId = inEventId(),
                coordinator = get()
            )
        }
    }
}
