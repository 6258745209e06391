/*
 * Hosts a contacts workflow filter screen built on MVICore bindings and Koin scope injection. The
 * factory stores a nullable pipeline entity, a flag and an event id in argument delegates. Those
 * values are later passed as parameters when the bindings are first injected. In onCreate the
 * bindings are connected to the injected view, and the view is registered as a lifecycle observer
 * until onDestroy.
 */
package com.prilelin.client.features.contacts.filter.workflows

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactsWorkflowsFragment : ScopeFragment() {

    companion object {
        fun newInstance(
            workflow: ContactsPipelineEntity?,
            inAnyWorkflow: Boolean,
            outEventId: String
        ) =
            ContactsWorkflowsFragment().apply {
                this.workflow = workflow
                this.inAnyWorkflow = inAnyWorkflow
                this.outEventId = outEventId
            }
    }

    /**
     * The cast throws ClassCastException if the host activity is not an AppCompatActivity.
     */
    private val mviView: ContactsWorkflowsView by inject { parametersOf(requireActivity() as AppCompatActivity) }
    /**
     * Resolved lazily on first access in onCreate; the parameter order must match the module's
     * destructuring: owner, workflow, flag, event id.
     */
    private val bindings: AndroidBindings<ContactsWorkflowsView> by inject {
        parametersOf(
            this,
            workflow,
            inAnyWorkflow,
            outEventId
        )
    }

    private var workflow: ContactsPipelineEntity? by argument()
    private var inAnyWorkflow: Boolean by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance, before onCreateView asks the view for its layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the view stops receiving events from this
        // fragment.
        lifecycle.removeObserver(mviView)
    }

}
