/*
 * Hosts the deals filter screen as an MVI view driven by bindings, both injected from this
 * fragment's Koin scope. newInstance stores the starting filter and an output event id through
 * argumentNotNull delegates, and the bindings receive both. onCreate connects the bindings to the
 * view and adds the view as a lifecycle observer; onDestroy removes it.
 */
package com.prilelin.client.features.deals.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.DealsFilterEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class DealsFilterFragment : ScopeFragment() {

    companion object {
        /**
         * Both properties are set right after construction, before onCreate first reads the lazily
         * injected bindings, which need them as parameters.
         */
        fun newInstance(filter: DealsFilterEntity, outEventId: String): DealsFilterFragment =
            DealsFilterFragment().also {
                it.filter = filter
                it.outEventId = outEventId
            }
    }

    /**
     * Koin's inject is lazy, so this resolves on first access in onCreate, when requireActivity
     * already has an attached activity.
     */
    private val mviView: DealsFilterView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    private val bindings: AndroidBindings<DealsFilterView> by inject {
        parametersOf(this, filter, outEventId)
    }

    private var filter: DealsFilterEntity by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()

        lifecycle.removeObserver(mviView)
    }
}
