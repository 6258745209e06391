package com.prilelin.client.features.threaddetails

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val threadDetailsModule = module {
    scope(named<ThreadDetailsFragment>()) {
        scoped { (activity: AppCompatActivity) ->
            ThreadDetailsView(activity)
        }

        // Parameters are positional: lifecycle owner, thread id, then the id to report back to.
        scoped<AndroidBindings<ThreadDetailsView>> { (lifecycleOwner: LifecycleOwner, threadId: String, outEventId: String?) ->
            ThreadDetailsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(threadId) },
                sharedFeature = get(),
                inEventId = inEventId,
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}

/**
 * The thread screen's own event id: the message screens it opens report back under it.
 */
private val inEventId: String
    get() = "event_id:to_thread_details"
