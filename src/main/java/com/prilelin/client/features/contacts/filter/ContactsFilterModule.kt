/*
 * Koin module that registers two objects in the scope of ContactsFilterFragment: the filter view
 * and its bindings. The view receives a builder that creates a pager adapter with four page
 * factories, each building one child fragment from the matching field of the same
 * ContactsFilterEntity. The bindings link a ContactsFilterFeature, built from that entity, with
 * the SharedFeature and the Coordinator. Each child fragment and the bindings get the same input
 * event id string.
 */
package com.prilelin.client.features.contacts.filter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.features.contacts.filter.categories.ContactsCategoriesFragment
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFragment
import com.prilelin.client.features.contacts.filter.tags.ContactsTagsFragment
import com.prilelin.client.features.contacts.filter.workflows.ContactsWorkflowsFragment
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactsFilterModule = module {
    scope<ContactsFilterFragment> {
        // Koin destructures these parameters by position, so callers must pass activity, fragment
        // and entity in this order.
        scoped { (activity: AppCompatActivity, fragment: Fragment, entity: ContactsFilterEntity) ->
            ContactsFilterView(activity) {
                ContactsFiltersPagerAdapter(
                    fragment,
                    { ContactsCategoriesFragment.newInstance(entity.category, contactsFilterInEventId()) },
                    { ContactsSavedSearchesFragment.newInstance(entity.savedSearch, contactsFilterInEventId()) },
                    { ContactsTagsFragment.newInstance(entity.tag, contactsFilterInEventId()) },
                    {
                        // The workflows page is the only one that also takes the inAnyWorkflow
                        // flag.
                        ContactsWorkflowsFragment.newInstance(
                            entity.workflow,
                            entity.inAnyWorkflow,
                            contactsFilterInEventId()
                        )
                    }
                )
            }
        }
        // Registered under AndroidBindings<*>, so it must be requested by that type and not by
        // ContactsFilterBindings.
        scoped<AndroidBindings<*>> { (owner: LifecycleOwner, entity: ContactsFilterEntity, outputEvent: String) ->
            ContactsFilterBindings(
                owner, get<ContactsFilterFeature> { parametersOf(entity) }, get<SharedFeature>(), contactsFilterInEventId(),
                outputEvent, get<Coordinator>()
            )
        }
    }
}

/**
 * This one id is shared by every child fragment and the bindings.
 */
private fun contactsFilterInEventId() = "event_id:to_contacts_filter"
