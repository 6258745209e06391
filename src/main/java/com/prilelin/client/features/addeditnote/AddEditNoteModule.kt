/*
 * Declares the Koin definitions scoped to AddEditNoteFragment. The view is built only from
 * caller-supplied parameters. The bindings combine a feature resolved with the screen type and
 * bundle, plus a shared feature, analytics sender and coordinator taken from the graph.
 */
package com.prilelin.client.features.addeditnote

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addEditNoteModule = module {
    scope<AddEditNoteFragment> {
        scoped { (activity: AppCompatActivity,
                     fragmentManager: FragmentManager,
                     screenType: ScreenType,
                     noteType: NoteType) ->
            AddEditNoteView(activity, fragmentManager, screenType, noteType)
        }

        // The five destructured parameters must match the parametersOf call in AddEditNoteFragment
        // in order and type, or resolution fails.
        scoped<AndroidBindings<AddEditNoteView>> { (lifecycleOwner: LifecycleOwner,
                     screenType: ScreenType,
                     bundle: AddEditNoteBundle,
                     outEventId: String?,
                     inEventId: String?) ->
            val feature = get<AddEditNoteFeature> { parametersOf(screenType, bundle) }
            val sharedFeature = get<SharedFeature>()
            // Falls back to this fixed event id when the fragment was given no inEventId.
            val uiEventToInputFn = inEventId ?: "event_id:to_add_edit_note"
            val analyticsSender = get<AnalyticsSender>()
            val coordinator = get<Coordinator>()

            AddEditNoteBindings(
                lifecycleOwner,
                feature,
                sharedFeature,
                uiEventToInputFn,
                outEventId,
                analyticsSender,
                coordinator
            )
        }
    }
}
