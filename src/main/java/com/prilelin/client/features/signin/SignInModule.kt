/*
 * Declares the sign-in view and bindings inside a Koin scope tied to SignInFragment. Each fragment
 * scope then holds one of each, built from the parameters the fragment passes.
 */
package com.prilelin.client.features.signin

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val signInModule = module {
    val fragmentQualifier = TypeQualifier(SignInFragment::class)
    scope(fragmentQualifier) {
        scoped { (activity: AppCompatActivity) ->
            SignInView(activity)
        }
        // The feature and the coordinator come from the container, and the lifecycle owner is the
        // fragment itself.
        scoped<AndroidBindings<SignInView>> { (lifecycleOwner: LifecycleOwner) ->
            SignInBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(),
                coordinator = get()
            )
        }
    }
}
