/*
 * Koin wiring for the contacts-filter tag screen, one view and one bindings object per fragment
 * scope. Callers pass the bindings' parameters by position: lifecycle owner, nullable tag, then
 * outEventId. The feature and SharedFeature come from other definitions.
 */
package com.prilelin.client.features.contacts.filter.tags

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.TagEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactsTagsModule = module {
    scope<ContactsTagsFragment> {
        scoped { ContactsTagsView() }
        // The chosen value goes to the feature; outEventId goes straight to the bindings.
        scoped<AndroidBindings<ContactsTagsView>> { (lifecycleOwner: LifecycleOwner, tag: TagEntity?, outEventId: String) ->
            ContactsTagsBindings(
                lifecycleOwner,
                get<ContactsTagsFeature> { parametersOf(tag) },
                get<SharedFeature>(),
                outEventId
            )
        }
    }
}
