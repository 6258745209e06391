package com.prilelin.client.features.choosecontacts

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Registers per-fragment Koin definitions: one view per ChooseContactsFragment scope, and bindings
 * that hand the bundle to the feature.
 */
val chooseContactsModule = module {
    scope<ChooseContactsFragment> {
        scoped { (activity: AppCompatActivity) ->
            ChooseContactsView(activity)
        }
        // Parameters are destructured in the order the fragment passes them. The cast makes this
        // definition match the fragment's typed AndroidBindings inject.
        scoped { (owner: LifecycleOwner, bundle: ChooseContactsBundle, outEventId: String) ->
            ChooseContactsBindings(
                lifecycleOwner = owner,
                feature = get(parameters = { parametersOf(bundle) }),
                outFeature = get(),
                outEventId = outEventId,
                selectionType = bundle.selectionType,
                coordinator = get()
            ) as AndroidBindings<*>
        }
    }
}
