/*
 * Registers Koin definitions scoped to SignUpFragment: a SignUpView built from an activity
 * parameter, and SignUpBindings, exposed as AndroidBindings, built from a lifecycle owner
 * parameter plus a resolved SignUpFeature and Coordinator.
 */
package com.prilelin.client.features.signup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner

import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

import org.koin.dsl.module

val signUpModule = module {
    scope<SignUpFragment> {
        scoped { (activity: AppCompatActivity) ->
            SignUpView(activity)
        }

        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner) ->
            SignUpBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<SignUpFeature>(),
                coordinator = get<Coordinator>(),
            )
        }
    }
}
