/*
 * Registers the files screen's view and bindings in the FilesFragment scope. The bindings
 * definition passes the contact id on to the feature definition, and it returns the bindings as
 * AndroidBindings<FilesView>, the type the fragment injects.
 */
package com.prilelin.client.features.files

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val filesModule = module {
    scope<FilesFragment> {
        scoped { (activity: AppCompatActivity, manager: FragmentManager) ->
            FilesView(activity, manager)
        }
        scoped { (owner: LifecycleOwner, contactId: String) ->
            FilesBindings(
                feature = get { parametersOf(contactId) },
                coordinator = get(),
                lifecycleOwner = owner
            ) as AndroidBindings<FilesView>
        }
    }
}
