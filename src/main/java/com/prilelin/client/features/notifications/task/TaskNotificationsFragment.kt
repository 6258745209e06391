/*
 * Hosts the task notifications screen. Koin scope injection lazily builds the MVI view and the
 * bindings from runtime parameters, and the bindings receive the outEventId held by the argument
 * delegate. In onCreate the bindings are connected to the view and the view starts observing the
 * fragment lifecycle. onCreateView delegates layout creation to the view, and onDestroy stops the
 * observation.
 */
package com.prilelin.client.features.notifications.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class TaskNotificationsFragment : ScopeFragment() {

    /**
     * Lazy injection defers requireActivity until first access in onCreate, when the fragment is
     * attached and the call cannot throw.
     */
    private val mviView: TaskNotificationsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this)
    }

    /**
     * The outEventId passed here is the value read when the bindings are first resolved in
     * onCreate.
     */
    private val bindings: AndroidBindings<TaskNotificationsView> by inject {
        parametersOf(this, outEventId)
    }

    private var outEventId: String? by argument()

    companion object {
        // The id is stored before the fragment is returned, so it is already in place when
        // onCreate resolves the bindings.
        fun newInstance(outEventId: String?): TaskNotificationsFragment {
            return TaskNotificationsFragment().also { it.outEventId = outEventId }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bindings are set up before the view observes the lifecycle, and both happen before
        // onCreateView creates the layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
