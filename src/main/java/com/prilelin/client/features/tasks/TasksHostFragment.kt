/*
 * Hosts the tasks screen as a Koin-scoped fragment that passes view creation and the options menu
 * to a TasksHostView and connects that view to its bindings. Both objects are fetched lazily from
 * the fragment's Koin scope with the two argument flags as parameters, so the flags must already
 * be set, as newInstance does, before onCreate first touches them. onCreate sets up the bindings
 * on the view and registers the view as a lifecycle observer, and onDestroy removes it.
 */
package com.prilelin.client.features.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

class TasksHostFragment : ScopeFragment() {

    /**
     * The synchronized lazy runs the scope lookup and reads hasNavigateBack only once, and every
     * later access reuses the same view.
     */
    private val mviView by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<TasksHostView> {
            parametersOf(
                requireActivity() as AppCompatActivity,
                this@TasksHostFragment,
                hasNavigateBack
            )
        }
    }

    private val bindings by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AndroidBindings<TasksHostView>> {
            parametersOf(
                this@TasksHostFragment,
                showOverdueTasks
            )
        }
    }

    private var hasNavigateBack by argumentNotNull<Boolean>()

    private var showOverdueTasks by argumentNotNull<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The receiver bindings is evaluated before the argument mviView, so both lazy lookups run
        // here and read both argument flags.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Sets both flags straight after construction, before the fragment is created, so the lazy
         * lookups in onCreate can read them.
         */
        fun newInstance(
            hasNavigateBack: Boolean,
            showOverdueTasks: Boolean
        ): TasksHostFragment = TasksHostFragment().apply {
            this.hasNavigateBack = hasNavigateBack
            this.showOverdueTasks = showOverdueTasks
        }
    }
}
