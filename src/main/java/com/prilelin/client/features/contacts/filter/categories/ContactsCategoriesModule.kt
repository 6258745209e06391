/*
 * Koin wiring for the contacts-filter category screen, one view and one bindings object per
 * fragment scope. Callers pass the bindings' parameters by position: lifecycle owner, nullable
 * category, then outEventId. The feature and SharedFeature come from other definitions.
 */
package com.prilelin.client.features.contacts.filter.categories

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactsFilterCategory
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactsCategoriesModule = module {
    scope<ContactsCategoriesFragment> {
        scoped { ContactsCategoriesView() }
        // The chosen value goes to the feature; outEventId goes straight to the bindings.
        scoped<AndroidBindings<ContactsCategoriesView>> { (lifecycleOwner: LifecycleOwner, category: ContactsFilterCategory?, outEventId: String) ->
            ContactsCategoriesBindings(
                lifecycleOwner,
                get<ContactsCategoriesFeature> { parametersOf(category) },
                get<SharedFeature>(),
                outEventId
            )
        }
    }
}
