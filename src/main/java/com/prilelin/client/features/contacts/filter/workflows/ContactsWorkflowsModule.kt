/*
 * Registers, inside the fragment's Koin scope, one view instance and bindings that connect it to a
 * workflows feature and a shared feature.
 */
package com.prilelin.client.features.contacts.filter.workflows

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactsWorkflowsModule = module {
    scope<ContactsWorkflowsFragment> {
        scoped { ContactsWorkflowsView() }
        // Parameters are destructured by position; workflow and flag configure the feature, and
        // the event id goes to the bindings.
        scoped<AndroidBindings<ContactsWorkflowsView>> { (lifecycleOwner: LifecycleOwner, workflow: ContactsPipelineEntity?, inAnyWorkflow: Boolean, outEventId: String) ->
            ContactsWorkflowsBindings(
                lifecycleOwner,
                get<ContactsWorkflowsFeature> { parametersOf(workflow, inAnyWorkflow) },
                get<SharedFeature>(),
                outEventId
            )
        }
    }
}
