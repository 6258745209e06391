package com.prilelin.client.features.contact

import android.content.Context
import android.view.View
import android.view.getActivityLogoResourceId
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.features.contact.ContactView.UiEvent
import com.prilelin.client.features.contact.ContactView.UiEvent.AddCallClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddCustomActivityClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddEventClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddTaskClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.LogActivityCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.ScheduleActivityCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.SendEmailClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendFacebookMessageClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendMessageMenuCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.SendTwitterMentionClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendTwitterMessageClicked
import com.prilelin.client.features.contact.ContactView.ViewModel
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * Hosts three bottom-sheet menus whose contents and visibility follow the rendered state, and
 * reports taps and cancels back as UiEvents.
 */
class ContactView(
    private val fragmentManager: FragmentManager
) : MviCoreView<UiEvent, ViewModel>(), HasMenu {

    /**
     * Builds the schedule menu once. Its items and visibility are then driven by `states` for as
     * long as the subscriptions live in `disposeBag`.
     */
    private fun configureScheduleActivityMenu(view: View, context: Context) {
        val scheduleActivityMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.schedule_activity))
        }

        val defaultItems = listOf(
            ActivityOptionsMenuItem("id:menu_item_task",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check_red
                ), title = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem("id:menu_item_event",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_event_purple
                ), title = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem("id:menu_item_call",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_phone_pink
                ), title = context.resources.getString(R.string.call))
        )

        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()

        // Rebuilds the list only when `activityTypes` differ by `equalTo`. Other state changes,
        // such as the visibility flags, leave the adapter alone.
        states.distinctUntilChanged { prev, next ->
            prev.activityTypes.equalTo(next.activityTypes)
        }
            .subscribe {
                // Each rebuild starts from a fresh copy of the three defaults, so custom entries
                // from the previous list never pile up.
                val mutableItems = defaultItems.toMutableList()

                // The header appears only when there is at least one custom type. With an empty
                // list the menu shows just task, event and call.
                if (it.activityTypes.isNotEmpty()) {
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activities_separator",
                            contextColorIconResource = R.color.cpv_text_label_light,
                            title = context.getString(R.string.custom_activities),
                            isSeparator = true
                        )
                    )
                }

                // Every custom entry shares the same `menuId`. Only `typeId` tells them apart, and
                // the click handler forwards it. If `getActivityLogoResourceId` returns null, the
                // entry has no icon. For example, two custom types give 3 defaults + 1 header + 2
                // entries = 6 rows.
                it.activityTypes.forEach { acitivityType ->
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activity",
                            acitivityType.typeId,
                            view.getActivityLogoResourceId(acitivityType.logoId)
                                ?.let { logoId -> ContextCompat.getDrawable(context, logoId) },
                            acitivityType.typeName)
                    )
                }
                // The whole list is replaced, so every row is redrawn rather than diffed.
                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        // Dispatches on `menuId`. Any id not listed here, the header included, emits nothing.
        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_task" -> {
                    uiEvents.accept(AddTaskClicked)
                }
                "id:menu_item_event" -> {
                    uiEvents.accept(AddEventClicked)
                }
                "id:menu_item_call" -> {
                    uiEvents.accept(AddCallClicked)
                }
                "id:menu_item_custom_activity" -> {
                    uiEvents.accept(AddCustomActivityClicked(item.typeId))
                }
                "id:menu_item_custom_activities_separator" -> { /* do nothing for title separator */
                }
            }
        }

        scheduleActivityMenuFragment.setAdapter(adapter)
        scheduleActivityMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // Only changes of the flag reach the subscriber, so repeated states with the same value do
        // not re-show or re-dismiss the sheet.
        states
            .map { it.scheduleMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    // The `isVisible` check keeps `show` from running on a sheet that is already
                    // on screen.
                    visible && !scheduleActivityMenuFragment.isVisible -> {
                        scheduleActivityMenuFragment.show(
                            fragmentManager,
                            "tag:schedule_activity_menu"
                        )
                    }
                    // Dismisses only a sheet that is showing, so a false flag on first emission
                    // does nothing.
                    !visible && scheduleActivityMenuFragment.isVisible -> {
                        scheduleActivityMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Reports a user dismissal so the state can clear `scheduleMenuVisible`. While that flag
        // stays true, the distinct filter above passes nothing new and the sheet is not shown
        // again.
        scheduleActivityMenuFragment.setCancelListener {
            uiEvents.accept(ScheduleActivityCanceled)
        }
    }

    /**
     * Same item building and click handling as the schedule menu, but visibility follows
     * `logMenuVisible` and a cancel emits `LogActivityCanceled`.
     */
    private fun configureLogActivityMenu(view: View, context: Context) {
        val logActivityMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.log_activity))
        }

        val defaultItems = listOf(
            ActivityOptionsMenuItem("id:menu_item_task",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check_red
                ), title = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem("id:menu_item_event",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_event_purple
                ), title = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem("id:menu_item_call",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_phone_pink
                ), title = context.resources.getString(R.string.call))
        )

        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()

        states.distinctUntilChanged { prev, next ->
            prev.activityTypes.equalTo(next.activityTypes)
        }
            .subscribe {
                val mutableItems = defaultItems.toMutableList()

                if (it.activityTypes.isNotEmpty()) {
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activities_separator",
                            contextColorIconResource = R.color.cpv_text_label_light,
                            title = context.getString(R.string.custom_activities),
                            isSeparator = true
                        )
                    )
                }

                it.activityTypes.forEach { acitivityType ->
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activity",
                            acitivityType.typeId,
                            view.getActivityLogoResourceId(acitivityType.logoId)
                                ?.let { logoId -> ContextCompat.getDrawable(context, logoId) },
                            acitivityType.typeName)
                    )
                }
                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_task" -> {
                    uiEvents.accept(AddTaskClicked)
                }
                "id:menu_item_event" -> {
                    uiEvents.accept(AddEventClicked)
                }
                "id:menu_item_call" -> {
                    uiEvents.accept(AddCallClicked)
                }
                "id:menu_item_custom_activity" -> {
                    uiEvents.accept(AddCustomActivityClicked(item.typeId))
                }
                "id:menu_item_custom_activities_separator" -> { /* do nothing for title separator */
                }
            }
        }

        logActivityMenuFragment.setAdapter(adapter)
        logActivityMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        states
            .map { it.logMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !logActivityMenuFragment.isVisible -> {
                        logActivityMenuFragment.show(
                            fragmentManager,
                            "tag:schedule_activity_menu"
                        )
                    }
                    !visible && logActivityMenuFragment.isVisible -> {
                        logActivityMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        logActivityMenuFragment.setCancelListener {
            uiEvents.accept(LogActivityCanceled)
        }
    }

    /**
     * Builds the send-message sheet. Its entries depend only on which social accounts the contact
     * has.
     */
    private fun configureSendMessageMenu(context: Context) {
        val sendMessageMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.send_message))
        }

        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // The list is rebuilt only when `hasTwitter` or `hasFacebook` changes.
        states.distinctUntilChanged { prev, next ->
            prev.hasTwitter == next.hasTwitter && prev.hasFacebook == next.hasFacebook
        }
            .subscribe {
                // Email is always the first entry. Twitter and Facebook follow in that order, only
                // when their flags are set, giving one to three rows.
                val mutableItems = mutableListOf<OptionsMenuItem>()

                mutableItems.add(
                    OptionsMenuItem("id:menu_item_send_email",
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_send_blue
                        ), context.resources.getString(R.string.send_email))
                )

                if (it.hasTwitter) {
                    mutableItems.add(
                        OptionsMenuItem("id:menu_item_send_twitter_message",
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_twitter
                            ), context.resources.getString(R.string.send_twitter_dm))
                    )
                }

                if (it.hasFacebook) {
                    mutableItems.add(
                        OptionsMenuItem("id:menu_item_send_facebook_message",
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_facebook
                            ), context.resources.getString(R.string.send_facebook_message))
                    )
                }

                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_send_email" -> {
                    uiEvents.accept(SendEmailClicked)
                }
                "id:menu_item_send_twitter_message" -> {
                    uiEvents.accept(SendTwitterMessageClicked)
                }
                "id:menu_item_send_twitter_mention" -> {
                    uiEvents.accept(SendTwitterMentionClicked)
                }
                "id:menu_item_send_facebook_message" -> {
                    uiEvents.accept(SendFacebookMessageClicked)
                }
            }
        }

        sendMessageMenuFragment.setAdapter(adapter)
        sendMessageMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // Same show and dismiss rule as the activity menus, keyed on `sendMessageMenuVisible`.
        states
            .map { it.sendMessageMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !sendMessageMenuFragment.isVisible -> {
                        sendMessageMenuFragment.show(
                            fragmentManager,
                            "tag:send_message_menu"
                        )
                    }
                    !visible && sendMessageMenuFragment.isVisible -> {
                        sendMessageMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Lets the state clear `sendMessageMenuVisible` after a user dismissal. Otherwise a later
        // true value would be filtered out as unchanged.
        sendMessageMenuFragment.setCancelListener {
            uiEvents.accept(SendMessageMenuCanceled)
        }
    }
}
