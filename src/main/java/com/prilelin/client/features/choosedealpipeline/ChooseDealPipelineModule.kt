/*
 * Declares the screen's view and bindings inside the fragment's Koin scope, so each fragment scope
 * gets one shared instance of each. Each definition takes its parameters by position, so the order
 * must match the fragment's parametersOf calls. The bindings definition also resolves the feature
 * from the container with contact, type and stuck, plus a Coordinator.
 */
package com.prilelin.client.features.choosedealpipeline

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val chooseDealPipelineModule = module {

    scope<ChooseDealPipelineFragment> {

        // Expects activity, type and hasNavigateBack in exactly this order.
        scoped { (activity: AppCompatActivity,
                         type: ChoosePipelineType,
                         hasNavigateBack: Boolean) ->

            ChooseDealPipelineView(activity, type, hasNavigateBack)
        }

        // Typed as AndroidBindings so that the fragment's inject for that type resolves here; the
        // fragment passes itself as the lifecycle owner.
        scoped<AndroidBindings<ChooseDealPipelineView>> { (lifecycleOwner: LifecycleOwner,
                         contact: ContactEntity?,
                         type: ChoosePipelineType,
                         stuck: Boolean,
                         outEventId: String?) ->

            ChooseDealPipelineBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(contact, type, stuck) },
                outEventId = outEventId,
                coordinator = get()
            )
        }

    }

}
