/*
 * Declares Koin definitions scoped to each MessageWebFormFragment: a view built from the activity,
 * and bindings that join the fragment's lifecycle to a feature built from the form bundle, the
 * analytics sender and the coordinator.
 */
package com.prilelin.client.features.messagewebform

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val messageWebFormModule = module {
    scope<MessageWebFormFragment> {
        scoped { (activity: AppCompatActivity) -> MessageWebFormView(activity) }
        // The bundle is forwarded to the feature so it starts from the fragment's inputs.
        scoped<AndroidBindings<MessageWebFormView>> { (lifecycle: LifecycleOwner, bundle: MessageWebFormBundle) ->
            MessageWebFormBindings(
                lifecycle,
                get<MessageWebFormFeature> { parametersOf(bundle) },
                get<AnalyticsSender>(),
                get<Coordinator>()
            )
        }
    }
}
