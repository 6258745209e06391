/*
 * Shows the company contacts screen by taking a view and its bindings from this fragment's Koin
 * scope and wiring them together in onCreate. The view then builds the layout. The company name is
 * read back from the argument delegate and passed to the bindings. The view observes the fragment
 * lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.companycontacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class CompanyContactsFragment : ScopeFragment() {

    companion object {
        /**
         * The name must be set here, because the bindings are built with it.
         */
        fun newInstance(companyName: String) = CompanyContactsFragment().apply {
            this.companyName = companyName
        }
    }

    private val mviView: CompanyContactsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }

    private val bindings by inject<AndroidBindings<CompanyContactsView>> { parametersOf(this, companyName) }

    private var companyName: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Both lazy injections are first read here, so the view and bindings are created in
        // onCreate, once the activity is available.
        bindings.setup(mviView)
        // Paired with removeObserver in onDestroy.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
