/*
 * Adapter delegates for a sticky-header task list, covering group and month headers, a loading
 * row, a "more tasks" row and task rows. Each delegate's `on` predicate claims one item class from
 * the shared StickyHeaderHeterogeneousAdapter.Item list. Click listeners are attached once when a
 * view holder is created, and they read `item` at click time, so they act on whatever item is
 * bound at that moment. Task rows send the task and an event type, chosen from the task's current
 * state, to a caller-supplied callback. Each task row also looks at the adapter's next item to
 * choose which separator to show.
 */
package com.prilelin.client.features.tasks

import android.content.getTaskGroupName
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.ui.ContactAvatarsView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType

/**
 * Group headers resolve their label from the group type through the context, while month headers
 * reuse the same layout with a ready-made name.
 */
val headerGroupDelegate = adapterDelegate<HeaderGroupItem, StickyHeaderHeterogeneousAdapter.Item>(
    R.layout.item_tasks_header,
    on = { item: StickyHeaderHeterogeneousAdapter.Item, _, _ -> item is HeaderGroupItem }) {

    val textName: TextView = findViewById(R.id.textview_itemtasksheader)

    bind {
        textName.text = context.getTaskGroupName(item.groupType)
    }
}

val headerMonthDelegate = adapterDelegate<HeaderMonthItem, StickyHeaderHeterogeneousAdapter.Item>(
    R.layout.item_tasks_header,
    on = { item: StickyHeaderHeterogeneousAdapter.Item, _, _ -> item is HeaderMonthItem }) {

    val textName: TextView = findViewById(R.id.textview_itemtasksheader)

    bind {
        textName.text = item.name
    }
}

/**
 * The loading row has no bind block because its layout shows nothing item-specific.
 */
val progressBarDelegate = adapterDelegate<ProgressBarItem, StickyHeaderHeterogeneousAdapter.Item>(
    R.layout.item_progress_bar,
    on = { item: StickyHeaderHeterogeneousAdapter.Item, _, _ -> item is ProgressBarItem }) {}

fun moreTasksDelegate(itemClickListener: (TaskGroupType) -> Unit) =
    adapterDelegate<MoreTasksItem, StickyHeaderHeterogeneousAdapter.Item>(
        R.layout.item_more_tasks,
        on = { item: StickyHeaderHeterogeneousAdapter.Item, _, _ -> item is MoreTasksItem }) {
        // The listener is registered once per holder, and `item.groupType` is read only when the
        // row is tapped.
        itemView.setOnClickListener {
            itemClickListener(item.groupType)
        }
        val textTasksCount: TextView = findViewById(R.id.textview_itemmoretasks)

        bind {
            // The template is filled with the item's invisibleItemCount.
            textTasksCount.text =
                context.getString(R.string.more_items_template, item.invisibleItemCount)
        }
    }

fun taskDelegate(itemClickListener: (TaskEntity, TaskClickEventType) -> Unit) =
    adapterDelegate<TaskItem, StickyHeaderHeterogeneousAdapter.Item>(
        R.layout.item_task, on = { item: StickyHeaderHeterogeneousAdapter.Item, _, _ ->
            item is TaskItem
        }) {

        val textDate: TextView = findViewById(R.id.textview_itemtask_date)
        val iconComplete: ImageView = findViewById(R.id.imageview_itemtask_complete)
        val textName: TextView = findViewById(R.id.textview_itemtask_name)
        val iconFavorite: ImageView = findViewById(R.id.imageview_itemtask_favorite)
        val textDescription: TextView = findViewById(R.id.textview_itemtask_description)
        val avatars: ContactAvatarsView = findViewById(R.id.relatedcontactsview_itemtask_avatars)
        val taskSeparator = findViewById<View>(R.id.view_itemtask_task_separator)
        val headerSeparator = findViewById<View>(R.id.view_itemtask_header_separator)

        itemView.setOnClickListener {
            itemClickListener(item.task, TaskClickEventType.View)
        }

        // A task counts as completed when completedTime is neither null nor empty, and such a tap
        // asks to uncomplete it. A null or "" value asks to complete it. The same test in bind
        // picks the checkbox icon, so the icon always matches the action sent.
        iconComplete.setOnClickListener {
            itemClickListener(
                item.task,
                if (!item.task.completedTime.isNullOrEmpty())
                    TaskClickEventType.Uncomplete
                else
                    TaskClickEventType.Complete
            )
        }

        // The favourite action toggles on isImportant, which is the same flag bind uses to pick
        // the yellow or grey star.
        iconFavorite.setOnClickListener {
            itemClickListener(
                item.task,
                if (item.task.isImportant)
                    TaskClickEventType.Unfavorite
                else
                    TaskClickEventType.Favorite
            )
        }

        bind {
            // On the completed screen the completion time is shown. Otherwise the due date is
            // shown, and only that branch falls back to the no-due-date text when formatDate gives
            // null.
            textDate.text = if (item.completedScreenType) {
                formatDate(item.task.completedTime)
            } else {
                formatDate(item.task.dueDate) ?: context.getString(R.string.no_due_date)
            }
            iconComplete.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    if (item.task.completedTime.isNullOrEmpty())
                        R.drawable.ic_checkbox_unchecked_borderless
                    else
                        R.drawable.ic_checkbox_checked_borderless
                )
            )
            textName.text = item.task.subject
            iconFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    if (item.task.isImportant)
                        R.drawable.ic_star_yellow
                    else
                        R.drawable.ic_star_grey
                )
            )
            textDescription.text = item.task.notes
            // The description view is collapsed when the notes are null or empty, so the row
            // leaves no blank gap.
            textDescription.visibility =
                if (item.task.notes.isNullOrEmpty()) View.GONE else View.VISIBLE
            avatars.setContacts(item.task.related.contacts)

            // The last task before a header (or at the end of the list) shows the header separator instead
            if (bindingAdapter != null) {
                // For example, with items [Header, Task, Task, Header], the task at position 1
                // sees a Task next and shows the task separator. The task at position 2 sees a
                // Header next and shows the header separator. The final row gets null from
                // getOrNull and is treated the same as a row before a header.
                val nextItem =
                    (bindingAdapter as StickyHeaderHeterogeneousAdapter).items?.getOrNull(
                        layoutPosition + 1
                    )
                val isLastTaskBeforeHeader =
                    nextItem is HeaderGroupItem || nextItem is HeaderMonthItem || nextItem == null
                taskSeparator.visibility =
                    if (isLastTaskBeforeHeader) View.GONE else View.VISIBLE
                headerSeparator.visibility =
                    if (isLastTaskBeforeHeader) View.VISIBLE else View.GONE
            } else {
                // With no bound adapter there is no next item to inspect, so both separators are
                // hidden.
                taskSeparator.visibility = View.GONE
                headerSeparator.visibility = View.GONE
            }
        }
    }
