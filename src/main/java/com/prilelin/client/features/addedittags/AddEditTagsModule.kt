/*
 * Koin definitions for the add/edit tags screen, placed in the fragment's scope. The view and
 * bindings are created once per fragment scope from parameters the fragment supplies.
 */
package com.prilelin.client.features.addedittags

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.TagEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addEditTagsModule = module {

    scope<AddEditTagsFragment> {
        scoped { (activity: AppCompatActivity) -> AddEditTagsView(activity) }
        // Parameters are destructured in the order the fragment passes them. contactId and tags
        // build the feature, while eventId goes straight to the bindings.
        scoped { (lifecycleOwner: LifecycleOwner, contactId: String, tags: List<TagEntity>, eventId: String) ->
            AddEditTagsBindings(
                lifecycleOwner,
                get<AddEditTagsFeature> { parametersOf(contactId, tags) },
                get<SharedFeature>(),
                eventId,
                get<Coordinator>()
            ) as AndroidBindings<AddEditTagsView>
        }
    }

}
