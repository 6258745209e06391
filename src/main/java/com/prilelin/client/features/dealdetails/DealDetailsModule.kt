/*
 * Declares, inside a Koin scope keyed to DealDetailsFragment, how to build the screen's view and
 * its bindings. Both are scoped, so each fragment scope holds one of each. The bindings get a
 * feature resolved with the activity id, plus the shared feature, analytics sender and coordinator
 * from the container.
 */
package com.prilelin.client.features.dealdetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val dealDetailsModule = module {
    scope<DealDetailsFragment> {
        scoped { (act: AppCompatActivity, fm: FragmentManager) ->
            DealDetailsView(act, fm)
        }

        // The destructured parameters take the positions the fragment passes to parametersOf, so
        // renaming or reordering either side breaks resolution.
        scoped { (lc: LifecycleOwner, activityId: String, outEventId: String) ->
            DealDetailsBindings(
                    lifecycleOwner = lc,
                    feature = get { parametersOf(activityId) },
                    sharedFeature = get(),
                    inEventId = inEventId(),
                    outEventId = outEventId,
                    analyticsSender = get(),
                    coordinator = get()
            ) as AndroidBindings<DealDetailsView>
        }
    }
}

/**
 * A fixed string passed as inEventId, so every bindings instance built here shares it.
 */
private fun inEventId() = "event_id:to_deal_details"
