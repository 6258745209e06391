/*
 * Declares how Koin builds the add-message view and its bindings inside the AddMessageFragment
 * scope. Both are scoped, so each fragment scope reuses one instance of each. The bindings take
 * the fragment's values by position and forward them to AddMessageFeature. They then join that
 * feature with a Coordinator and the fragment as lifecycle owner.
 */
package com.prilelin.client.features.addmessage

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addMessageModule = module {
    scope<AddMessageFragment> {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            AddMessageView(activity, fragmentManager)
        }
        // Destructuring is positional, so this order must match the fragment's parametersOf call.
        scoped<AndroidBindings<AddMessageView>> { (
                                                      lifecycleOwner: LifecycleOwner,
                                                      contact: RelatedContactEntity?,
                                                      recipients: List<ParticipantEntity>,
                                                      subject: String?,
                                                      message: String?) ->
            val messageFeature = get<AddMessageFeature> {
                // Forwards the four values in the same order, leaving out the lifecycle owner.
                parametersOf(
                    contact,
                    recipients,
                    subject,
                    message
                )
            }
            // Resolved without parameters, unlike the feature.
            val coordinator = get<Coordinator>()
            AddMessageBindings(
                lifecycleOwner,
                messageFeature,
                coordinator
            )
        }
    }
}
