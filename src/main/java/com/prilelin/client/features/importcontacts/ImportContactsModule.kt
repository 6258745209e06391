/*
 * Registers the view and bindings in each ImportContactsFragment's Koin scope, so every fragment
 * instance gets its own pair, built from the parameters given at injection.
 */
package com.prilelin.client.features.importcontacts

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module

val importContactsModule = module {

    scope<ImportContactsFragment> {
        scoped { (activity : AppCompatActivity, fragmentManager: FragmentManager) ->
            ImportContactsView(activity, fragmentManager) }

        scoped<AndroidBindings<ImportContactsView>> { (lifecycleOwner : LifecycleOwner) ->
            ImportContactsBindings(lifecycleOwner,get(), get(), inEventId(), get())
        }
    }
}
private fun inEventId() = "event_id:to_import_contact"
