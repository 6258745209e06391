/*
 * Declares Koin definitions scoped to TaskDetailsFragment, so each fragment instance gets its own
 * view and bindings. The bindings combine a TaskDetailsFeature built for the given activity id, a
 * shared feature, the coordinator and a fixed incoming event id.
 */
package com.prilelin.client.features.taskdetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val taskDetailsModule = module {

  scope(named<TaskDetailsFragment>()) {

    scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
      TaskDetailsView(
        activity = activity,
        fragmentManager = fragmentManager
      )
    }

    // Parameters arrive in the order the fragment passes them: lifecycle owner, activity id, then
    // out event id.
    scoped<AndroidBindings<TaskDetailsView>> { (lifecycleOwner: LifecycleOwner, activityId: String, outEventId: String?) ->
      TaskDetailsBindings(
        lifecycleOwner = lifecycleOwner,
        feature = get<TaskDetailsFeature> { parametersOf(activityId) },
        originFeature = get<SharedFeature>(),
        inEventId = inEventId(),
        outEventId = outEventId,
        coordinator = get<Coordinator>()
      )
    }
  }
}

private fun inEventId() = "event_id:to_task_details"
