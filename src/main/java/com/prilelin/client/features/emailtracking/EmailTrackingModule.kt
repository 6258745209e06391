/*
 * Koin module that scopes the email tracking objects to the fragment type, so each fragment scope
 * gets one view and one bindings instance. Both definitions take runtime parameters. The bindings
 * combine a feature built for the message id, the shared feature, the coordinator and a fixed
 * out-event id.
 */
package com.prilelin.client.features.emailtracking

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val emailTrackingModule = module {
    val SCOPE_ID = TypeQualifier(EmailTrackingFragment::class)

    scope(SCOPE_ID) {
        // The destructuring order (activity, fragment manager, flag) must match the fragment's
        // parametersOf call.
        scoped { (parentActivity: AppCompatActivity, fragmentManager: FragmentManager, hasNavigateBack: Boolean) ->
            EmailTrackingView(parentActivity, fragmentManager, hasNavigateBack)
        }

        scoped<AndroidBindings<*>> { (parentLifecycleOwner: LifecycleOwner, messageId: String) ->
            val feature = get<EmailTrackingFeature> { parametersOf(messageId) }
            val feedbackFeature = get<SharedFeature>()
            // The same constant id is used in every scope.
            val outEventId = emailTrackingEventId()
            val coordinator = get<Coordinator>()
            EmailTrackingBindings(parentLifecycleOwner, feature, feedbackFeature, outEventId, coordinator)
        }
    }
}

private fun emailTrackingEventId(): String = "event_id:to_email_tracking"
