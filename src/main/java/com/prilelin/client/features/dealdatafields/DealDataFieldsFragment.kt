/*
 * Hosts the deal data fields screen as a Koin-scoped fragment that gets its view and bindings from
 * its own scope, parameterised with the fragment arguments. In onCreate the view is bound and
 * added as a lifecycle observer, and it is removed in onDestroy. Layout and options-menu creation
 * are handed to the view.
 */
package com.prilelin.client.features.dealdatafields

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class DealDataFieldsFragment : ScopeFragment() {

    companion object {
        /**
         * Sets the argument-backed properties on the new instance, so they are in place before the
         * bindings are first resolved in onCreate.
         */
        fun newInstance(activityId: String, outEventId: String?) = DealDataFieldsFragment().apply {
            this.activityId = activityId
            this.outEventId = outEventId
        }
    }

    private var activityId by argumentNotNull<String>()
    private var outEventId: String? by argument()

    private val mviView: DealDataFieldsView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    /**
     * Koin's inject resolves this lazily, on first use in onCreate. The parameter order must match
     * the module's destructuring: fragment, activityId, outEventId.
     */
    private val bindings: AndroidBindings<DealDataFieldsView> by inject { parametersOf(this, activityId, outEventId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu below is never invoked, and the view gets no
        // chance to build its menu.
        setHasOptionsMenu(true)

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
        lifecycle.removeObserver(mviView)
    }
}
