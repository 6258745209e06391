/*
 * Declares the WorkflowsFragment Koin scope, which gives one WorkflowsView and one bindings object
 * per fragment scope. Both are built from parameters the fragment passes at injection time.
 */
package com.prilelin.client.features.workflows

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val workflowsModule =
    module {
        scope<WorkflowsFragment> {
            scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
                WorkflowsView(
                    activity,
                    fragmentManager
                )
            }
            // The destructured parameters must arrive in this order. The feature receives only
            // contact and pipelineId. The bindings receive this screen's fixed inbound event id
            // and the caller's outEventId.
            scoped { (owner: LifecycleOwner, contact: ContactEntity, pipelineId: String?, outEventId: String) ->
                WorkflowsBindings(
                    owner,
                    get<WorkflowsFeature> { parametersOf(contact, pipelineId) },
                    get<SharedFeature>(),
                    inEventId(),
                    outEventId,
                    get<Coordinator>()
                ) as AndroidBindings<WorkflowsView>
            }
        }
    }

private fun inEventId() = "event_id:to_workflows"
