/*
 * Declares the Koin scope tied to NoteDetailsFragment. One view and one bindings object are kept
 * per scope. Both definitions read their parameters by position, so the order must match the
 * fragment's parametersOf calls: activity, fragment manager and note type for the view; lifecycle
 * owner, bundle and out-event id for the bindings.
 */
package com.prilelin.client.features.notedetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.NoteType
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val noteDetailsModule = module {
    scope(named<NoteDetailsFragment>()) {
        scoped { (activity: AppCompatActivity, fm: FragmentManager, noteType: NoteType) ->
            NoteDetailsView(activity, fm, noteType)
        }

        // The feature is resolved with the same bundle, so it starts from the note data given to
        // the fragment.
        scoped<AndroidBindings<NoteDetailsView>> { (
                                                       lifecycleOwner: LifecycleOwner,
                                                       bundle: NoteDetailsBundle,
                                                       outEventId: String?) ->

            val feature = get<NoteDetailsFeature> { parametersOf(bundle) }

            NoteDetailsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = feature,
                sharedFeature = get(),
                inEventId = inEventId,
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}

/**
 * A getter that returns the same literal on every access.
 */
private val inEventId: String
    get() = "event_id:to_note_details"
