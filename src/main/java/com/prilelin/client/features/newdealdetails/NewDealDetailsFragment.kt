/*
 * Hosts the deal details screen and hands all view work to an injected NewDealDetailsView. The
 * fragment's Koin scope resolves that view and its AndroidBindings. The bindings are built from
 * the activityId and outEventId arguments. onCreate wires the bindings and lifecycle observation,
 * and onDestroy removes the observer.
 */
package com.prilelin.client.features.newdealdetails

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

class NewDealDetailsFragment : ScopeFragment() {

    /**
     * Resolved lazily in the fragment's scope. The parameter order, activity then fragment, must
     * match the module's scoped definition.
     */
    private val mviView: NewDealDetailsView by inject { parametersOf(requireActivity() as AppCompatActivity, this) }

    private val bindings: AndroidBindings<NewDealDetailsView> by inject {
        // Passes this fragment as the LifecycleOwner. Reading the arguments here means they must
        // already be set, which newInstance does before onCreate.
        parametersOf(this, activityId, outEventId)
    }

    private var activityId: String by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Connects the feature's streams to the view for this fragment's lifecycle. It runs before
        // the view is inflated in onCreateView.
        bindings.setup(mviView)
        // Adding the observer here pairs with removing it in onDestroy, so the view follows the
        // fragment lifecycle only while the fragment exists.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(activityId: String, outEventId: String?) =
            NewDealDetailsFragment().apply {
                // These assignments must happen before first access of bindings, because its
                // resolution reads both values.
                this.activityId = activityId
                this.outEventId = outEventId
            }
    }
}
