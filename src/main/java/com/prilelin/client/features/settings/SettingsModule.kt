/*
 * Declares the Koin definitions scoped to each SettingsFragment, giving each fragment scope one
 * SettingsView and one SettingsBindings. The fragment passes in the activity, itself, the
 * navigation flag and the lifecycle owner as parameters.
 */
package com.prilelin.client.features.settings

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import org.koin.dsl.module

val settingsModule = module {
    scope<SettingsFragment> {
        // Parameter order must match parametersOf in SettingsFragment: activity, fragment, then
        // hasNavigateBack.
        scoped { (requireActivity: AppCompatActivity, fragment: Fragment, hasNavigateBack: Boolean) ->
            SettingsView(
                activity = requireActivity,
                registryOwner = fragment.requireActivity(),
                fragmentManager = fragment.childFragmentManager,
                hasNavigateBack = hasNavigateBack
            )
        }
        // Registered as AndroidBindings<SettingsView> because SettingsFragment requests exactly
        // that type. The lifecycle owner it passes is the fragment itself.
        scoped<AndroidBindings<SettingsView>> {
            (lifecycleOwner: LifecycleOwner) ->
            SettingsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<SettingsFeature>(),
                coordinator = get<Coordinator>()
            )
        }
    }
}
