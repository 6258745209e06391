/*
 * Registers the tracking history dependencies under the TrackingHistoryFragment scope, so each
 * fragment instance gets one view and one bindings object. Both are built from parameters passed
 * at their first get.
 */
package com.prilelin.client.features.trackinghistory

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

val trackingHistoryModule = module {

    scope<TrackingHistoryFragment> {

        scoped { (activity: AppCompatActivity, fm: FragmentManager) -> TrackingHistoryView(activity, fm) }

        // Only messageId, trackedId and messageSubject reach the feature; outEventId goes straight
        // to the bindings, while sharedFeature and coordinator come from other definitions.
        scoped<AndroidBindings<TrackingHistoryView>> { (lifecycleOwner: LifecycleOwner, messageId: String?, trackedId: String, messageSubject: String, outEventId: String?) ->
            TrackingHistoryBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(messageId, trackedId, messageSubject) },
                sharedFeature = get(),
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}
