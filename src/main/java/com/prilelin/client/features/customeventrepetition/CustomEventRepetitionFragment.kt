/*
 * Hosts the custom event repetition screen. The fragment pulls its view and bindings from its Koin
 * scope and wires them together in onCreate. It then hands view creation and the options menu to
 * the view, which also observes the fragment lifecycle until onDestroy.
 */
package com.prilelin.client.features.customeventrepetition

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

class CustomEventRepetitionFragment : ScopeFragment() {

    private val mviView: CustomEventRepetitionView by inject {
        parametersOf(requireActivity() as AppCompatActivity)
    }

    /**
     * Resolved lazily on first use in onCreate, so outEventId is read only after newInstance has
     * set it.
     */
    private val bindings: AndroidBindings<CustomEventRepetitionView> by inject {
        parametersOf(this, outEventId)
    }

    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding happens in onCreate, before onCreateView builds the view's layout.
        bindings.setup(mviView)
        setHasOptionsMenu(true)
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

    companion object {
        fun newInstance(outEventId: String): CustomEventRepetitionFragment {
            return CustomEventRepetitionFragment().apply { this.outEventId = outEventId }
        }
    }
}
