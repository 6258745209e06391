/*
 * Koin module that, within the ContactPrivacyFragment scope, builds the contact privacy view and
 * the bindings that connect a lifecycle owner, a ContactPrivacyFeature, the shared feature, the
 * coordinator and two event ids. Both definitions take runtime parameters, which Koin destructures
 * by position, so callers must pass them in the declared order.
 */
package com.prilelin.client.features.contactprivacy

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.PrivacyEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val contactPrivacyModule = module {
    // Definitions here give one instance per fragment scope.
    scope<ContactPrivacyFragment> {
        // Expects the activity first, then the fragment manager.
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            ContactPrivacyView(activity, fragmentManager)
        }

        // Five positional parameters; only contactId, ownerId and privacy reach the feature,
        // in that order.
        scoped<AndroidBindings<ContactPrivacyView>> { (lifecycleOwner: LifecycleOwner,
                     contactId: String,
                     ownerId: String,
                     privacy: PrivacyEntity,
                     outEventId: String) ->
            ContactPrivacyBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<ContactPrivacyFeature> { parametersOf(contactId, ownerId, privacy) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            )
        }
    }
}

/**
 * Fixed incoming event id, paired with the outEventId that the caller supplies.
 */
private fun inEventId() = "event_id:to_contact_privacy"
