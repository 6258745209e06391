/*
 * Hosts the more-features screen. It obtains its view and bindings from its Koin scope and wires
 * them together in onCreate. It then hands view creation, the options menu and lifecycle events to
 * that view.
 */
package com.prilelin.client.features.morefeatures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class MoreFeaturesFragment : ScopeFragment() {

    /**
     * Resolved lazily on first access, so requireActivity runs in onCreate, when the fragment is
     * already attached.
     */
    private val mviView: MoreFeaturesView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    /**
     * Passes the fragment itself as the lifecycle owner that the bindings are created with.
     */
    private val bindings: AndroidBindings<MoreFeaturesView> by inject { parametersOf(this) }

    companion object {
        fun newInstance(): MoreFeaturesFragment {
            return MoreFeaturesFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu would not be called and the view would
        // get no menu.
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
