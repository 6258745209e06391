/*
 * Declares Koin definitions scoped to each WorkflowLeadsFragment instance: one builds the view,
 * the other builds its bindings, pulling the feature, shared feature and coordinator from the
 * container.
 */
package com.prilelin.client.features.workflowleads

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.UserEntity
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val workflowLeadsModule: Module = module {

    scope<WorkflowLeadsFragment> {

        // Parameters are destructured by position, so their order must match the parametersOf call
        // in the fragment.
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            WorkflowLeadsView(activity, fragmentManager)
        }

        // Receives the fragment as the lifecycle owner plus its three arguments, and passes the
        // last three on to the feature in the same order.
        scoped<AndroidBindings<WorkflowLeadsView>> { (viewLifecycleOwner: LifecycleOwner, pipeline: ContactsPipelineEntity, stuck: Boolean, assignedTo: UserEntity?) ->
            WorkflowLeadsBindings(
                lifecycleOwner = viewLifecycleOwner,
                feature = get<WorkflowLeadsFeature> { parametersOf(pipeline, stuck, assignedTo) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId,
                coordinator = get<Coordinator>()
            )
        }
    }
}

/**
 * Incoming event id handed to the bindings.
 */
private val inEventId = "event_id:to_workflow_leads"
