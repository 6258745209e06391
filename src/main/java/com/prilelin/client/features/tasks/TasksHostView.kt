/*
 * Builds the tasks host screen from a toolbar, a tab strip and a ViewPager2 holding one
 * TasksFragment page per TasksTabItem. bindViews assigns the three views, and each didSet block
 * wires its view as soon as it is set. Toolbar back and menu clicks, and pager page changes,
 * become UiEvent values sent to uiEvents, each tagged with the pagerItems entry at the pager's
 * current position. Incoming ViewModel states move the pager to the page for defaultPage whenever
 * that value changes. The page-change callback is registered only between onResume and onPause.
 */
package com.prilelin.client.features.tasks

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.features.tasks.page.TasksFragment
import io.reactivex.rxkotlin.addTo

class TasksHostView(
    activity: AppCompatActivity,
    private val fragment: Fragment,
    private val pagerItems: List<TasksTabItem>,
    private val hasNavigateBack: Boolean
) : MviCoreView<TasksHostView.UiEvent, TasksHostView.ViewModel>(),
    HasMenu {

    // region UI
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        navigationIcon = if (hasNavigateBack)
            ContextCompat.getDrawable(context, R.drawable.ic_back_blue)
        else null
        // Both click streams are added to disposeBag so they are disposed together with the view's
        // other subscriptions.
        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        itemClicks()
            .map {
                // Any other item id throws, and retry() then resubscribes to itemClicks, so the
                // error never reaches uiEvents and later clicks still arrive.
                return@map when (it.itemId) {
                    // Indexing pagerItems by currentItem relies on the adapter holding pagerItems
                    // in the same order, which the pager setup guarantees by assigning that list.
                    R.id.menuitem_add_task -> UiEvent.AddNewTaskClicked(pagerItems[pagerTasks.currentItem])
                    R.id.menuitem_filter -> UiEvent.ShowFilterClicked(pagerItems[pagerTasks.currentItem])
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }
    private var tabsTasks: TabLayout by didSet {
        // the TabLayoutMediator is attached in the pagerTasks didSet,
        // so the tab layout has to be bound before the pager
    }

    internal var pagerTasks: ViewPager2 by didSet {
        // only set up the adapter and the tab mediator the first time the pager is bound
        if (adapter == null) {
            // This block runs only while the pager has no adapter, so binding the same pager again
            // does not add another states subscription or tab mediator.
            val adapter = TasksHostPagerAdapter(fragment)
            adapter.items = pagerItems
            // Only a change of defaultPage passes through, so later states with the same page do
            // not jump the pager back; for example, states Upcoming, Upcoming, Overdue select a
            // page twice.
            states.distinctUntilChanged { old, new ->
                old.defaultPage == new.defaultPage
            }
                .subscribe {
                    // TODO: find a better way than a fixed delay to select the default page
                    postDelayed(
                        {
                            // The position comes from a fixed type-to-index table, not from a
                            // search of the adapter's items.
                            setCurrentItem(
                                adapter.getItemPositionByType(
                                    it.defaultPage
                                )
                            )
                        }, 300
                    )

                }
                .addTo(disposeBag)
            this.adapter = adapter

            // The mediator reads tabsTasks, so bindViews must set the tab layout before the pager.
            // Passing true turns on auto-refresh, and each tab shows its item's TaskType name,
            // such as Upcoming.
            TabLayoutMediator(tabsTasks, this, true) { tab, position ->
                val tasksHostPagerAdapter = this.adapter as TasksHostPagerAdapter
                tab.text = tasksHostPagerAdapter.items[position].taskType.name
            }.attach()
        }
    }
    // endregion

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_tasks_host, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_taskshost)
        tabsTasks = rootView.findViewById(R.id.tablayout_taskshost)
        pagerTasks = rootView.findViewById(R.id.viewpager_taskshost)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tasks, menu)
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            uiEvents.accept(UiEvent.PageChanged(pagerItems[position]))
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Registering here and removing the callback in onPause means no PageChanged events are
        // sent while the screen is paused.
        pagerTasks.registerOnPageChangeCallback(pageChangeCallback)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        pagerTasks.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    data class ViewModel(
        val defaultPage: TaskType
    )

    sealed class UiEvent {
        data object BackClicked : UiEvent()
        class PageChanged(val currentItem: TasksTabItem) : UiEvent()
        class AddNewTaskClicked(val currentItem: TasksTabItem) : UiEvent()
        class ShowFilterClicked(val currentItem: TasksTabItem) : UiEvent()
    }

    class TasksHostPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        var items: List<TasksTabItem> = emptyList()

        override fun getItemCount(): Int = items.size

        override fun createFragment(position: Int): Fragment =
            TasksFragment.newInstance(items[position].taskType, items[position].inEventId)

        /**
         * Item ids come from each TasksTabItem's hashCode, and containsItem repeats the same
         * mapping so that FragmentStateAdapter can match restored fragments to current items.
         */
        override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

        override fun containsItem(itemId: Long): Boolean =
            items.map { it.hashCode().toLong() }.contains(itemId)

        /**
         * Returns a fixed index whatever items holds. For example, Overdue gives 2, which is the
         * Overdue page only when items lists the types in this order.
         */
        fun getItemPositionByType(type: TaskType): Int {
            return when (type) {
                TaskType.Upcoming -> 0
                TaskType.Completed -> 1
                TaskType.Overdue -> 2
                TaskType.Starred -> 3
                TaskType.Delegated -> 4
            }
        }
    }

}
