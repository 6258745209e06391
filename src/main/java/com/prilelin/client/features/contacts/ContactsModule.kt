/*
 * Declares the objects tied to a ContactsFragment scope: its view and its bindings. Each is built
 * once per scope from parameters the fragment passes in. The bindings join a contacts feature
 * resolved with the vCard URI to a shared feature, analytics and a coordinator, using a fixed
 * incoming event id.
 */
package com.prilelin.client.features.contacts

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val contactsModule = module {
    // Event id under which the contacts screen receives incoming events
    fun inEventId() = "event_id:to_contacts"

    scope(named<ContactsFragment>()) {
        // Destructuring order must match the fragment's parametersOf call: activity, child
        // fragment manager, then the flag.
        scoped { (activity: AppCompatActivity, manager: FragmentManager, hasNavigateBack: Boolean) ->
            ContactsView(activity, manager, hasNavigateBack = hasNavigateBack)
        }
        // Being scoped, later lookups in the same scope reuse this instance and ignore new
        // parameters.
        scoped<AndroidBindings<ContactsView>> { (viewOwner: LifecycleOwner, vCardUri: String?) ->
            ContactsBindings(
                viewLifecycle = viewOwner,
                contactsFeature = get { parametersOf(vCardUri) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                analytics = get<AnalyticsSender>(),
                coordinator = get<Coordinator>()
            )
        }
    }
}
