/*
 * Registers the choose-users view and bindings in a Koin scope keyed to ChooseUsersFragment, so
 * each fragment scope holds one instance of each. Both are built from parameters the fragment
 * supplies at injection time.
 */
package com.prilelin.client.features.chooseusers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val chooseUsersModule = module {
    scope(TypeQualifier(ChooseUsersFragment::class)) {
        scoped { (toolbarHolder: AppCompatActivity) -> ChooseUsersView(toolbarHolder) }

        // Parameters are destructured by position and must arrive as (owner, bundle, outEventId);
        // the bundle seeds the feature, while SharedFeature and Coordinator resolve from the
        // container.
        scoped<AndroidBindings<ChooseUsersView>> { (lifecycleOwner: LifecycleOwner, bundle: ChooseUsersBundle, outEventId: String) ->
            ChooseUsersBindings(
                lifecycleOwner,
                feature = get<ChooseUsersFeature> { parametersOf(bundle) },
                sharedFeature = get<SharedFeature>(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            )
        }
    }
}
