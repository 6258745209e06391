/*
 * Declares the Koin definitions for the message details screen inside a scope bound to
 * MessageDetailsFragment. Both the view and the bindings are scoped, so each fragment scope builds
 * them once, and the bindings resolve the feature, shared feature and coordinator from the same
 * graph.
 */
package com.prilelin.client.features.messagedetails

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val messageDetailsModule = module {
    scope<MessageDetailsFragment> {
        // The activity parameter only matters on the first lookup in a scope; later lookups return
        // the view already built.
        scoped { (activity: AppCompatActivity) ->
            MessageDetailsView(activity)
        }

        // Callers must pass the five parameters in this exact order. Only messageId, contact and
        // deal reach the feature; outEventId goes straight to the bindings.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, messageId: String, contact: ContactEntity?, deal: NewDealEntity?, outEventId: String?) ->
            MessageDetailsBindings(
                lifecycleOwner,
                feature = get(parameters = { parametersOf(messageId, contact, deal) }),
                sharedFeature = get<SharedFeature>(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            )
        }
    }
}
