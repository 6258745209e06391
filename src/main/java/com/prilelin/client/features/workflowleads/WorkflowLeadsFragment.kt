/*
 * Hosts the workflow leads screen: it takes a pipeline, a stuck flag and an optional assigned user
 * as arguments, lazily resolves a view and its bindings from the fragment's Koin scope, wires them
 * together in onCreate, and forwards view creation and options-menu inflation to the view.
 */
package com.prilelin.client.features.workflowleads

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
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.UserEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WorkflowLeadsFragment : ScopeFragment() {

    /**
     * Resolved lazily from this fragment's scope on first use; the cast throws if the host
     * activity is not an AppCompatActivity.
     */
    private val mviView: WorkflowLeadsView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    /**
     * Also lazy, so pipeline, stuck and assignedTo are read only on first access in onCreate,
     * after newInstance has set them; the fragment itself is passed as the lifecycle owner.
     */
    private val bindings: AndroidBindings<WorkflowLeadsView> by inject {
        parametersOf(
            this,
            pipeline,
            stuck,
            assignedTo
        )
    }

    /**
     * pipeline and stuck are declared non-null, while assignedTo may stay null.
     */
    private var pipeline: ContactsPipelineEntity by argumentNotNull()
    private var stuck: Boolean by argumentNotNull()
    private var assignedTo: UserEntity? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Bindings are set up against the view before the view is registered as a lifecycle
        // observer.
        bindings.setup(mviView)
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
        // Removes the observer added in onCreate so the view stops following this fragment's
        // lifecycle.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            pipeline: ContactsPipelineEntity,
            stuck: Boolean,
            assignedTo: UserEntity?
        ): WorkflowLeadsFragment {
            val fragment = WorkflowLeadsFragment()
            // Values go through the argument delegates, not a constructor, so they are in place
            // before onCreate resolves the bindings.
            fragment.pipeline = pipeline
            fragment.stuck = stuck
            fragment.assignedTo = assignedTo
            return fragment
        }
    }
}
