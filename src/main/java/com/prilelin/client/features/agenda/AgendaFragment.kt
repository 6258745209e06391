/*
 * Hosts the agenda screen by passing view creation, the options menu and lifecycle events to an
 * injected AgendaView, and by connecting that view to its bindings in onCreate. Both objects come
 * lazily from the fragment's Koin scope, with the view built from the activity, this fragment, the
 * child fragment manager and the back-navigation flag. The flag is read when the view is first
 * requested, so newInstance has to set it before then.
 */
package com.prilelin.client.features.agenda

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
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

class AgendaFragment : ScopeFragment() {

    /**
     * Lazy: first resolved by bindings.setup in onCreate, which is when hasNavigateBack is read
     * and must already hold a value.
     */
    private val mviView: AgendaView by inject {
        parametersOf((requireActivity() as AppCompatActivity), this, childFragmentManager, hasNavigateBack)
    }
    private val bindings: AndroidBindings<AgendaView> by inject { parametersOf(this) }

    /**
     * Set only through newInstance; read through argumentNotNull.
     */
    private var hasNavigateBack: Boolean by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Bindings are set up before the view starts observing the lifecycle.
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
        // Pairs with the addObserver in onCreate so the scoped view stops getting events from this
        // fragment.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(hasNavigateBack: Boolean): AgendaFragment {
            return AgendaFragment().apply {
                this.hasNavigateBack = hasNavigateBack
            }
        }
    }
}
