/*
 * Hosts the tasks screen by resolving a view and its bindings from its Koin scope, linking them in
 * onCreate and handing view creation to the view. The task type and inEventId set by newInstance
 * feed the bindings' parameters, so they must be set before bindings is first read.
 */
package com.prilelin.client.features.tasks.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.features.tasks.TaskType
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class TasksFragment : ScopeFragment() {

    private val mviView by lazy {
        // Built lazily with the hosting activity, so it can only be read once the fragment is
        // attached.
        getKoinScope().get<TasksView> { parametersOf(requireActivity() as AppCompatActivity) }
    }
    private val bindings by lazy {
        getKoinScope().get<AndroidBindings<TasksView>> { parametersOf(this, type, inEventId) }
    }

    companion object {
        fun newInstance(type: TaskType, inEventId: String) = TasksFragment().apply {
            this.type = type
            this.inEventId = inEventId
        }
    }

    private var type: TaskType by argumentNotNull()
    private var inEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bindings are set up once per fragment instance, before any view exists. The view then
        // follows this lifecycle until onDestroy removes it as an observer.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
