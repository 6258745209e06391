/*
 * Declares the Koin definitions for the add/edit contact screen inside the AddEditContactFragment
 * scope. Each fragment instance gets its own view and bindings, built from the parameters the
 * fragment passes.
 */
package com.prilelin.client.features.addeditcontact

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

private val addEditContactModule = module {
    scope(named<AddEditContactFragment>()) {
        // The destructuring order matches the fragment's parametersOf call. The pager adapter
        // receives the same fixed in-event id as the bindings.
        scoped { (activity: AppCompatActivity, fragment: Fragment, screenType: ScreenType, contactType: ContactType) ->
            AddEditContactView(activity, fragment.childFragmentManager, screenType, contactType, DataFieldsPagerAdapter(fragment, screenType, contactType, inEventId()))
        }
        // Only screenType and bundle are passed on to the feature. SharedFeature, AnalyticsSender
        // and Coordinator are resolved from the container without parameters.
        scoped<AndroidBindings<AddEditContactView>> { (lifecycleOwner: LifecycleOwner, screenType: ScreenType, bundle: AddEditContactBundle, outEventId: String?) ->
            AddEditContactBindings(lifecycleOwner, get<AddEditContactFeature> { parametersOf(screenType, bundle) }, get<SharedFeature>(), inEventId(), outEventId, get<AnalyticsSender>(), get<Coordinator>())
        }
    }
}

fun getAddEditContactModule(): Module{
    return addEditContactModule
}

private fun inEventId() = "event_id:to_add_edit_contact"
