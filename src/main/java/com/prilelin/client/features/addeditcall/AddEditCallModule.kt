package com.prilelin.client.features.addeditcall

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val addEditCallModule = module {
    // These definitions live in the AddEditCallFragment scope and are created once per scope
    // instance.
    scope(named<AddEditCallFragment>()) {
        scoped { (context: AppCompatActivity, appFragmentManager: FragmentManager, screenType: ScreenType) ->
            AddEditCallView(
                activity = context,
                fragmentManager = appFragmentManager,
                screenType = screenType
            )
        }
        // Registered as AndroidBindings<*>, so it is requested by that type. Parameters are
        // positional: lifecycle owner, screen type, bundle, out event id, event id. A null event id
        // falls back to inEventId().
        scoped<AndroidBindings<*>> { (viewLifecycleOwner: LifecycleOwner, screenType: ScreenType,
                                      bundle: AddEditCallBundle, outEventId: String?, eventId: String?) ->
            AddEditCallBindings(
                viewLifecycleOwner = viewLifecycleOwner,
                feature = get<AddEditCallFeature> { parametersOf(screenType, bundle) },
                sharedFeature = get(),
                inEventId = eventId ?: inEventId(),
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}

/**
 * Default inbound event id, used when no eventId parameter is supplied.
 */
private fun inEventId() = "event_id:to_add_edit_call"
