/*
 * Koin wiring for the contacts-filter saved-search screen, one view and one bindings object per
 * fragment scope. Callers pass the bindings' parameters by position: lifecycle owner, nullable
 * saved search, then outEventId. The feature and SharedFeature come from other definitions.
 */
package com.prilelin.client.features.contacts.filter.savedsearches

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactsSearchEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactsSavedSearchesModule = module {
    scope<ContactsSavedSearchesFragment> {
        scoped { ContactsSavedSearchesView() }
        // The chosen value goes to the feature; outEventId goes straight to the bindings.
        scoped<AndroidBindings<ContactsSavedSearchesView>> { (lifecycleOwner: LifecycleOwner, search: ContactsSearchEntity?, outEventId: String) ->
            ContactsSavedSearchesBindings(
                lifecycleOwner,
                get<ContactsSavedSearchesFeature> { parametersOf(search) },
                get<SharedFeature>(),
                outEventId
            )
        }
    }
}
