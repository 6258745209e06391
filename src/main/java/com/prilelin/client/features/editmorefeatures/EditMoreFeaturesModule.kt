/*
 * Declares, inside the fragment's Koin scope, the view built from an activity parameter and the
 * bindings built from a lifecycle-owner parameter plus the feature and coordinator resolved from
 * the container.
 */
package com.prilelin.client.features.editmorefeatures

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner

import com.badoo.mvicore.android.AndroidBindings

import org.koin.dsl.module

val editMoreFeaturesModule = module {
    scope<EditMoreFeaturesFragment> {
        scoped { (appCompatActivity: AppCompatActivity) ->
            EditMoreFeaturesView(appCompatActivity)
        }

        scoped<AndroidBindings<EditMoreFeaturesView>> { (lifecycleOwner: LifecycleOwner) ->
            EditMoreFeaturesBindings(
                lifecycleOwner,
                get(),
                get()
            )
        }
    }
}
