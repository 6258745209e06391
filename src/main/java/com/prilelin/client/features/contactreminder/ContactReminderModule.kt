/*
 * Registers the reminder view and its bindings in the fragment's Koin scope, so each fragment
 * scope gets its own pair. The fragment supplies the activity, the lifecycle owner and the event
 * id as parameters.
 */
package com.prilelin.client.features.contactreminder

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.dsl.module

val contactReminderModule = module {

    scope<ContactReminderFragment> {

        scoped { (activity: AppCompatActivity) ->
            ContactReminderView(activity)
        }

        // feature, sharedFeature and coordinator are not passed by the fragment; they are resolved
        // from Koin definitions.
        scoped<AndroidBindings<out ContactReminderView>> { (viewLifecycle: LifecycleOwner, outEventId: String) ->
            ContactReminderBindings(
                viewLifecycle = viewLifecycle,
                feature = get(),
                sharedFeature = get(),
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}
