/*
 * Declares the Koin definitions scoped to ContactDataFieldsFragment. One builds the view with a
 * pager adapter factory. The other builds the feature from the contact id, then wires it into
 * bindings with the shared feature, the coordinator and both event ids.
 */
package com.prilelin.client.features.contactdatafields

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

val contactDataFieldsModule = module {

    scope<ContactDataFieldsFragment> {

        // Each call of the provider lambda makes a new pager adapter tied to the given fragment
        // and outgoing event id.
        scoped { (activity: AppCompatActivity, fragment: Fragment, outEventId: String) ->
            ContactDataFieldsView(
                activity = activity,
                pagerAdapterProvider = { ContactDataFieldsPagerAdapter(fragment, outEventId) }
            )
        }

        scoped<AndroidBindings<ContactDataFieldsView>> {
            // Event id under which this screen receives incoming events
            fun inEventId(): String = "event_id:to_contact_data_fields"

            // it[1] is the contact id, because the fragment passes its parameters as lifecycle
            // owner, contact id and outgoing event id.
            val feature = get<ContactDataFieldsFeature>(parameters = { parametersOf(it[1] as String) })
            ContactDataFieldsBindings(
                it[0] as LifecycleOwner,
                feature,
                get<SharedFeature>(),
                it[2] as String,
                inEventId(),
                get<Coordinator>()
            )
        }

    }

}
