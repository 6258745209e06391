/*
 * Hosts the call details screen, taking its view and bindings from the fragment's Koin scope. The
 * call id and optional outgoing event id live in the fragment arguments, set through newInstance.
 * onCreate binds the view, then registers it as a lifecycle observer, which onDestroy removes.
 * Menu creation is passed on to the view.
 */
package com.prilelin.client.features.calldetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

internal class CallDetailsFragment : ScopeFragment() {

    /**
     * Resolved lazily; first accessed in onCreate, when requireActivity already succeeds.
     */
    private val mviView: CallDetailsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    private val bindings: AndroidBindings<CallDetailsView> by inject {
        // Passing the fragment makes it the lifecycle owner of every binding; the arguments are
        // read at first access.
        parametersOf(this, activityId, outEventId)
    }

    private var activityId: String by argumentNotNull()

    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the view gets no menu.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
        // State and event bindings are made before the view starts observing the lifecycle.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {

        fun newInstance(activityId: String, outEventId: String?): CallDetailsFragment =
            CallDetailsFragment().apply {
                this.activityId = activityId
                this.outEventId = outEventId
            }
    }
}
