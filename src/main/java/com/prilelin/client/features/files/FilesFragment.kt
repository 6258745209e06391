/*
 * Hosts the files screen in a Koin-scoped fragment. The view gets the host activity and the child
 * fragment manager, and the bindings get this fragment and the contact id read from the arguments.
 * Both are injected lazily, and onCreate forces both, so contactId must be set through newInstance
 * first.
 */
package com.prilelin.client.features.files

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

class FilesFragment : ScopeFragment() {
    private val mviView: FilesView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }
    private val bindings: AndroidBindings<FilesView> by inject { parametersOf(this, contactId) }

    private var contactId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called, and the view never builds its menu.
        setHasOptionsMenu(true)
        // Setup runs before onCreateView creates the view's layout.
        bindings.setup(mviView)
        this.lifecycle.addObserver(mviView)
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
        // Matches the addObserver call in onCreate.
        this.lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(contactId: String) = FilesFragment().apply { this.contactId = contactId }
    }
}
