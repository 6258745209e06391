/*
 * Declares Koin definitions scoped to ChooseTagsFragment, building the view from an activity and
 * the bindings from a lifecycle owner, tags and event id that the fragment passes as parameters.
 */
package com.prilelin.client.features.choosetags

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.TagEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val chooseTagsModule = module {
    scope<ChooseTagsFragment> {
        scoped { (compatActivity: AppCompatActivity) -> ChooseTagsView(compatActivity) }
        // Parameter order must match the fragment's parametersOf(this, tags, outEventId), and tags
        // are passed on to the first resolved dependency.
        scoped<AndroidBindings<ChooseTagsView>> { (lifecycleOwner: LifecycleOwner, tags: List<TagEntity>, outEventId: String) ->
            ChooseTagsBindings(
                lifecycleOwner,
                get { parametersOf(tags) },
                get(),
                outEventId,
                get())
        }
    }
}
