/*
 * Hosts the import-contacts screen, taking its view and bindings from the fragment's Koin scope.
 * The bindings are set up with the view in onCreate, before the view hierarchy is built. The view
 * observes the fragment lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.importcontacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ImportContactsFragment : ScopeFragment() {

    /**
     * The view is built with the activity and child fragment manager, and requireActivity throws
     * if this is first read before the fragment is attached.
     */
    private val mviView by inject<ImportContactsView>() { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)}

    /**
     * The fragment is passed as the LifecycleOwner, so the bindings follow the fragment's
     * lifecycle.
     */
    private val bindings: AndroidBindings<ImportContactsView> by inject { parametersOf(this)}

    companion object {
        fun newInstance() = ImportContactsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }


}
