/*
 * Declares Koin definitions scoped to ChangeLogFragment, so each fragment scope holds one view and
 * one bindings instance.
 */
package com.prilelin.client.features.changelog

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val changeLogModule = module {
    scope<ChangeLogFragment> {
        scoped { (activity: AppCompatActivity) ->
            ChangeLogView(activity)
        }
        // The two ids only select the feature, while the coordinator is resolved without
        // parameters.
        scoped<AndroidBindings<ChangeLogView>> { (fragment: Fragment, activityId: String, dealId: String) ->
            ChangeLogBindings(
                lifecycleOwner = fragment,
                feature = get { parametersOf(activityId, dealId) },
                coordinator = get()
            )
        }
    }
}
