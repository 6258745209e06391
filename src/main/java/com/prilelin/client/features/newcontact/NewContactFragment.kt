/*
 * Hosts the new-contact screen. Koin lazily builds the view and its bindings from the host
 * activity, the child fragment manager, the fragment itself as lifecycle owner, and the three
 * values set by newInstance. onCreate sets up the bindings against the view, which then observes
 * the fragment's lifecycle until onDestroy removes it. The view also inflates the layout and the
 * options menu.
 */
package com.prilelin.client.features.newcontact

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
import com.prilelin.client.domain.entities.FieldEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class NewContactFragment : ScopeFragment() {

    /**
     * Resolved on first access. requireActivity throws if the fragment is detached, and the cast
     * fails unless the host is an AppCompatActivity.
     */
    private val mviView: NewContactView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }

    /**
     * Order must match the destructuring in newContactModule. The lambda reads the arguments on
     * first access in onCreate, so newInstance must have set them.
     */
    private val bindings: AndroidBindings<NewContactView> by inject { parametersOf(this, scanDataId, fields, outEventId) }

    private var scanDataId: String by argumentNotNull()
    private var fields: Map<String, List<FieldEntity>> by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the framework never calls onCreateOptionsMenu, and the view's menu never
        // appears.
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(scanDataId: String, fields: Map<String, List<FieldEntity>>, outEventId: String?) =
            NewContactFragment().apply {
                this.scanDataId = scanDataId
                this.fields = fields
                this.outEventId = outEventId
            }
    }
}
