/*
 * Hosts the tasks filter screen, taking its view and bindings from this fragment's Koin scope.
 * onCreate wires the bindings to the view and registers the view as a lifecycle observer, which
 * onDestroy removes again. onCreateView delegates layout creation to that same view. newInstance
 * sets outEventId, which the bindings receive as a parameter.
 */
package com.prilelin.client.features.tasks.filter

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

class TasksFilterFragment : ScopeFragment() {

    private val mviView: TasksFilterView by inject { parametersOf(requireActivity() as AppCompatActivity) }
    /**
     * inject is lazy, so outEventId is read only when bindings is first touched in onCreate, after
     * newInstance has set it.
     */
    private val bindings: AndroidBindings<TasksFilterView> by inject { parametersOf(this, outEventId) }
    private var outEventId: String by argumentNotNull()

    companion object {
        fun newInstance(
            outEventId: String
        ): TasksFilterFragment {
            val fragment = TasksFilterFragment()
            fragment.outEventId = outEventId
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First access here resolves both injected values, and requireActivity succeeds because
        // the fragment is already attached during onCreate.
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
        // Pairs with the addObserver call in onCreate.
        lifecycle.removeObserver(mviView)
    }
}
