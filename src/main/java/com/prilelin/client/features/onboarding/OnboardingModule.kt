package com.prilelin.client.features.onboarding

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val onboardingModule = module {
    // Instances live as long as one OnboardingFragment's scope, so the view and bindings are
    // shared within it.
    scope(TypeQualifier(OnboardingFragment::class)) {
        scoped { (activity: AppCompatActivity) ->
            OnboardingView(activity)
        }
        scoped<AndroidBindings<OnboardingView>> { (lifecycleOwner: LifecycleOwner) ->
            OnboardingBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(),
                coordinator = get()
            )
        }
    }
}
