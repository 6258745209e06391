/*
 * Declares the Koin bindings for the contact data page inside ContactDataPageFragment's scope. The
 * view and the bindings are each built from parameters the fragment passes. The bindings also pull
 * the feature, shared feature, analytics sender and coordinator from the container.
 */
package com.prilelin.client.features.contactdatafields.datapage

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.UserEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactDataPageModule = module {
    scope<ContactDataPageFragment> {
        // The single parameter is the fragment's child fragment manager.
        scoped { (fragmentManager: FragmentManager) ->
            ContactDataPageView(
                fragmentManager = fragmentManager
            )
        }

        // The order of these five parameters must match the fragment's parametersOf(this, contact,
        // contactTab, users, outEventId). Only outEventId goes to the bindings, and the other data
        // goes to the feature.
        scoped<AndroidBindings<ContactDataPageView>> { (lifecycleOwner: LifecycleOwner,
                     contact: ContactEntity,
                     contactTab: ContactTabEntity,
                     users: List<UserEntity>,
                     outEventId: String ) ->

            val feature = get<ContactDataPageFeature> { parametersOf(contact, contactTab, users) }
            val sharedFeature = get<SharedFeature>()
            val analyticsSender = get<AnalyticsSender>()
            ContactDataPageBindings(
                lifecycleOwner = lifecycleOwner,
                feature = feature,
                sharedFeature = sharedFeature,
                outEventId = outEventId,
                analyticsSender = analyticsSender,
                coordinator = get<Coordinator>()
            )
        }

    }
}
