/*
 * Declares the Koin bindings for AddEditContactDataPageFragment, with a separate scope for each
 * fragment instance. The view is built from the activity and fragment manager the fragment passes
 * in. The bindings object links the fragment's lifecycle to an AddEditContactDataPageFeature and a
 * SharedFeature, both obtained through get().
 */
package com.prilelin.client.features.addeditcontact.datapage

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addEditContactDataPageModule = module {

    scope<AddEditContactDataPageFragment> {

        scoped { (activity: AppCompatActivity, fm: FragmentManager) ->
            AddEditContactDataPageView(activity, fm)
        }

        // The parameters are destructured by position, so their count and order must match the
        // fragment's parametersOf call (lifecycle owner, screen type, bundle, event id).
        scoped<AndroidBindings<AddEditContactDataPageView>> { (
                      lifecycleOwner: LifecycleOwner,
                      screenType: ScreenType,
                      parameters: ContactDataPageBundle,
                      outEventId: String
                  ) ->

            val feature: AddEditContactDataPageFeature = get {
                // The screen type and page bundle are passed on to whatever builds the feature.
                parametersOf(screenType, parameters)
            }

            // This is resolved with no parameters.
            val sharedFeature: SharedFeature = get()

            AddEditContactDataPageBindings(
                lifecycleOwner = lifecycleOwner,
                feature = feature,
                sharedFeature = sharedFeature,
                outEventId = outEventId
            )
        }

    }

}
