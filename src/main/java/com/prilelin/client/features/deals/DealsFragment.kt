/*
 * Hosts the deals screen. newInstance stores pipelineId, newPipelineSelected and stuck through
 * argument delegates, and the lazily injected bindings receive them together with the fragment as
 * lifecycle owner. In onCreate the bindings are connected to the view and the view starts
 * observing the fragment lifecycle; onDestroy removes that observer. The view itself inflates the
 * layout and fills the options menu.
 */
package com.prilelin.client.features.deals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class DealsFragment : ScopeFragment() {
    companion object {
        /**
         * Sets the three arguments before any injected member is resolved, since resolving
         * bindings reads them.
         */
        fun newInstance(pipelineId: String, newPipelineSelected: Boolean, stuck: Boolean) = DealsFragment().apply {
            this.pipelineId = pipelineId
            this.newPipelineSelected = newPipelineSelected
            this.stuck = stuck
        }
    }

    /**
     * Resolved lazily on first use; requireActivity means this must not happen before the fragment
     * is attached.
     */
    private val mviView: DealsView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    private val bindings: AndroidBindings<DealsView> by inject {
        parametersOf(this, pipelineId, newPipelineSelected, stuck)
    }

    private var pipelineId: String by argumentNotNull()
    private var newPipelineSelected: Boolean by argumentNotNull()
    private var stuck: Boolean by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Binding happens in onCreate, before onCreateView builds the view's layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate so the view stops following this fragment's
        // lifecycle.
        lifecycle.removeObserver(mviView)
    }
}
