/*
 * Registers the new-contact objects in a Koin scope named after NewContactFragment, so each
 * fragment scope gets one view and one bindings instance. The bindings factory takes the feature,
 * shared feature and coordinator from the graph and wires them to a fixed incoming event id.
 */
package com.prilelin.client.features.newcontact

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.FieldEntity
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val newContactModule = module {
    scope(named<NewContactFragment>()) {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            NewContactView(activity, fragmentManager)
        }
        // Parameters are taken by position, in the order NewContactFragment passes them. The
        // feature receives only scanDataId and fields.
        scoped<AndroidBindings<NewContactView>> { (owner: LifecycleOwner, scanDataId: String, fields: Map<String, List<FieldEntity>>, outEventId: String?) ->
            val feature = get<NewContactFeature> { parametersOf(scanDataId, fields) }
            val sharedFeature = get<SharedFeature>()
            val coordinator = get<Coordinator>()
            NewContactBindings(
                lifecycleOwner = owner,
                feature = feature,
                sharedFeature = sharedFeature,
                inEventId = newContactInEventId(),
                outEventId = outEventId,
                coordinator = coordinator
            )
        }
    }
}

/**
 * Constant passed as inEventId to each bindings instance.
 */
private fun newContactInEventId() = "event_id:to_new_contact_profile"
