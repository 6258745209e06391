/*
 * Declares, inside each ContactBioFragment scope, the bio view and its bindings as scoped objects,
 * so one fragment gets one of each. The bindings fetch ContactBioFeature with the contact as its
 * parameter and the coordinator without parameters.
 */
package com.prilelin.client.features.contactbio

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactBioModule = module {

    scope<ContactBioFragment> {
        scoped { (activity: AppCompatActivity) -> ContactBioView(activity) }
        // Parameters are positional: the fragment, then the contact it shows.
        scoped<AndroidBindings<ContactBioView>> { (lifecycleOwner: LifecycleOwner, contact: ContactEntity) ->
            ContactBioBindings(
                lifecycleOwner,
                get { parametersOf(contact) },
                get()
            )
        }
    }
}
