/*
 * Registers, within the EditDealDataFieldsFragment scope, the view and the MVI bindings that the
 * fragment injects. The bindings definition takes the fragment, the activity id and the optional
 * out-event id as parameters. It builds the feature for that activity id, then adds the shared
 * feature, the coordinator and a fixed in-event id.
 */
package com.prilelin.client.features.editdealdatafields

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val editDealDataFieldsModule = module {
    scope<EditDealDataFieldsFragment> {
        scoped { (context: AppCompatActivity, supportFragmentManager: FragmentManager) -> EditDealDataFieldsView(context, supportFragmentManager) }
        // The parameters are read by position, so their order must match the fragment's
        // parametersOf call.
        scoped<AndroidBindings<EditDealDataFieldsView>> { (fragment: Fragment, activityId: String, outEventId: String?) ->
            EditDealDataFieldsBindings(
                    lifecycleOwner = fragment,
                    feature = get<EditDealDataFieldsFeature> { parametersOf(activityId) },
                    sharedFeature = get<SharedFeature>(),
                    inEventId = inEventId(),
                    outEventId = outEventId,
                    coordinator = get<Coordinator>())
        }
    }
}

private fun inEventId() = "event_id:to_edit_deal_data_fields"
