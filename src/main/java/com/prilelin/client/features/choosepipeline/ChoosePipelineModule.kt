/*
 * Declares Koin definitions scoped to ChoosePipelineFragment, so the view and the bindings each
 * exist once per fragment scope. The parameters only shape the first creation in a scope. Later
 * lookups in the same scope return the instance already built.
 */
package com.prilelin.client.features.choosepipeline

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.UserEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val choosePipelineModule = module {

    scope<ChoosePipelineFragment> {

        scoped { (appCompat: AppCompatActivity, hasNavigateBack: Boolean) -> ChoosePipelineView(appCompat, hasNavigateBack) }
        scoped<AndroidBindings<ChoosePipelineView>> { (owner: LifecycleOwner, stuck: Boolean, assignedTo: UserEntity?, outEventId: String?) ->
            ChoosePipelineBindings(
                lifecycleOwner = owner,
                feature = get { parametersOf(stuck, assignedTo) },
                sharedFeature = get(),
                outEventId = outEventId,
                coordinator = get()
            )
        }

    }

}
