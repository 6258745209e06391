/*
 * Shows the contacts screen as a Koin-scoped fragment. newInstance sets the vCard URI and
 * back-navigation flag through delegated properties. The injected view and bindings read those
 * values the first time they are accessed, and onCreate is where that happens. The view then
 * supplies the layout and options menu. It also observes the fragment lifecycle until onDestroy.
 */
package com.prilelin.client.features.contacts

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

class ContactsFragment : ScopeFragment() {
    companion object {
        fun newInstance(vCardUri: String?, hasNavigateBack: Boolean): ContactsFragment {
            val fragment = ContactsFragment()
            fragment.vCardUri = vCardUri
            fragment.hasNavigateBack = hasNavigateBack
            return fragment
        }
    }

    /**
     * Koin's inject is lazy, so requireActivity runs on first access; that must come after the
     * fragment is attached, as in onCreate.
     */
    private val mviView: ContactsView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, hasNavigateBack) }
    /**
     * Passing the fragment itself makes the bindings follow the fragment lifecycle rather than the
     * view lifecycle.
     */
    private val bindings: AndroidBindings<ContactsView> by inject { parametersOf(this, vCardUri) }

    private var vCardUri: String? by argument()
    private var hasNavigateBack: Boolean by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Bindings are set up before the view starts observing the lifecycle, so they are
        // connected when lifecycle callbacks first reach the view.
        bindings.setup(mviView)
        // Removed again in onDestroy.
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
}
