/*
 * Hosts the workflows screen for one contact. It takes a WorkflowsView and an MVI bindings object
 * from its Koin scope, connects them in onCreate, and hands view inflation and the options menu to
 * the view.
 */
package com.prilelin.client.features.workflows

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
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WorkflowsFragment : ScopeFragment() {
    private var contact: ContactEntity by argumentNotNull()
    private var pipelineId: String? by argument()
    private var outEventId: String by argumentNotNull()

    /**
     * Resolved on first read, which is in onCreate. requireActivity throws if this is read before
     * the fragment is attached.
     */
    private val mviView: WorkflowsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    private val bindings: AndroidBindings<WorkflowsView> by inject {
        // The parameter order must match the scoped definition in workflowsModule. All three
        // arguments must already be set when this is first read in onCreate.
        parametersOf(this, contact, pipelineId, outEventId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        // The view observes the fragment lifecycle from here until onDestroy removes it.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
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
        fun newInstance(
            contact: ContactEntity,
            pipelineId: String?,
            outEventId: String
        ): WorkflowsFragment {
            return WorkflowsFragment(
            ).apply {
                // These assignments go through the argument delegates. Callers should build the
                // fragment here rather than with the bare constructor.
                this.contact = contact
                this.pipelineId = pipelineId
                this.outEventId = outEventId
            }
        }
    }
}
