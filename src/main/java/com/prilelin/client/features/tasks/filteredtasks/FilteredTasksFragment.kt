/*
 * This fragment hosts the filtered tasks screen. newInstance stores four properties through
 * argumentNotNull delegates. Koin later injects the view and bindings lazily, using those
 * properties as parameters. onCreate connects the bindings to the view and registers the view as a
 * lifecycle observer, and onDestroy unregisters it.
 */
package com.prilelin.client.features.tasks.filteredtasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.features.tasks.TaskType
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

internal class FilteredTasksFragment : ScopeFragment() {
    /**
     * This is resolved lazily on first access. Because requireActivity throws when the fragment is
     * not attached, that first access has to happen once the fragment is attached, as it does in
     * onCreate.
     */
    private val mviView: FilteredTasksView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    /**
     * The parameter lambda reads taskType, groupType, filter and outEventId at injection time, so
     * all four must already be set by then.
     */
    private val bindings: AndroidBindings<FilteredTasksView> by inject {
        parametersOf(this, FilteredTasksBundle(taskType, groupType, filter), outEventId)
    }

    private var taskType: TaskType by argumentNotNull()
    private var groupType: TaskGroupType by argumentNotNull()
    private var filter: TasksFilterEntity by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to bindings and mviView happens here, which triggers their injection.
        // setup runs before the view starts observing the lifecycle.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the addObserver call made in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            taskType: TaskType,
            groupType: TaskGroupType,
            filter: TasksFilterEntity,
            outEventId: String
        ) = FilteredTasksFragment()
            .apply {
                // All four properties are assigned before the fragment is returned, so the later
                // lazy injection finds them set.
                this.taskType = taskType
                this.groupType = groupType
                this.filter = filter
                this.outEventId = outEventId
            }
    }
}
