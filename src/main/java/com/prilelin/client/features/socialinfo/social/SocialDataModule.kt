/*
 * Registers with Koin the view and the MVICore bindings of a SocialDataFragment scope; each is
 * made once per scope and shared inside it. The bindings join the contact's own feature, fetched
 * with the contact id, to the shared feature, the analytics sender and the coordinator.
 */
package com.prilelin.client.features.socialinfo.social

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val socialDataModule = module {
    scope<SocialDataFragment> {
        // The activity and fragment manager are taken from the first request for the view in this
        // scope; later requests in the same scope return that instance.
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            SocialDataView(
                activity = activity,
                fragmentManager = fragmentManager
            )
        }

        // The order must match the fragment's parametersOf call: the fragment, the contact, then
        // the id the accepted or declined profiles are reported under.
        scoped<AndroidBindings<SocialDataView>> { (lifecycleOwner: LifecycleOwner, contactId: String, outEventId: String?) ->
            SocialDataBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(contactId) },
                sharedFeature = get<SharedFeature>(),
                outEventId = outEventId,
                analyticsSender = get<AnalyticsSender>(),
                coordinator = get<Coordinator>()
            )
        }
    }
}
