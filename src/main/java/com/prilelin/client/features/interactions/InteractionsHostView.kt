/*
 * Hosts a tabbed pager of interaction lists under a toolbar and a bottom-sheet menu for adding
 * activities, turning taps and page changes into UiEvent values pushed to uiEvents and rendering
 * ViewModel states. bindViews assigns the views through didSet delegates, whose blocks run with
 * the new view as receiver and wire the toolbar streams and the pager adapter. Page selection is
 * listened to only between onResume and onPause. The add-activity sheet is built once per
 * bindViews; its item list is rebuilt from states, and it is shown or dismissed as
 * addNewActivityMenuVisible changes. Every subscription is added to disposeBag.
 */
package com.prilelin.client.features.interactions

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.getActivityLogoResourceId
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityTypeEntity
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * pagerItems is both handed to the adapter and indexed by pager position in this class, so
 * positions map one-to-one onto it; pagerAdapterProvider is only called when the pager has no
 * adapter yet.
 */
class InteractionsHostView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val pagerAdapterProvider: () -> InteractionsHostPagerAdapter,
    private val pagerItems: List<InteractionsTabItem>
) : MviCoreView<InteractionsHostView.UiEvent, InteractionsHostView.ViewModel>(), HasMenu {

    /**
     * Events with currentItem carry the tab that was selected when the event was raised.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class PageChanged(val currentItem: InteractionsTabItem) : UiEvent()
        class PageUpdated(val currentItem: InteractionsTabItem) : UiEvent()
        object AddNewActivityClicked : UiEvent()
        object AddNewActivityCanceled : UiEvent()
        class AddTaskClicked(val currentItem: InteractionsTabItem) : UiEvent()
        class AddNoteClicked(val currentItem: InteractionsTabItem) : UiEvent()
        class AddCallClicked(val currentItem: InteractionsTabItem) : UiEvent()
        class AddDealClicked(val currentItem: InteractionsTabItem) : UiEvent()
        class AddEventClicked(val currentItem: InteractionsTabItem) : UiEvent()
        class AddCustomActivityClicked(val currentItem: InteractionsTabItem, val typeId: String) : UiEvent()
    }

    /**
     * addNewActivityMenuVisible drives showing the sheet, while dealMenuVisible and activityTypes
     * decide which rows it lists.
     */
    data class ViewModel(
        val addNewActivityMenuVisible: Boolean,
        val dealMenuVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>
    )

    /**
     * Every custom activity row shares ID_MENU_ITEM_CUSTOM_ACTIVITY and is told apart by its
     * typeId.
     */
    private companion object {
        const val TAG_ADD_NEW_ACTIVITY_MENU = "tag:add_new_activity_menu"
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
        const val ID_MENU_ITEM_DEAL = "id:menu_item_deal"
        const val ID_MENU_ITEM_NOTE = "id:menu_item_note"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR = "id:menu_item_custom_activities_separator"
    }

    private var appbarLayout by didSet<AppBarLayout> {}
    /**
     * Making it the support action bar lets the activity place the menu from onCreateOptionsMenu
     * on this toolbar.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(this)
        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Only menuitem_add_new maps to an event; any other item throws, and the retry below
        // resubscribes, so that click is dropped instead of ending the stream.
        itemClicks()
            .map {
                when (it.itemId) {
                    R.id.menuitem_add_new -> UiEvent.AddNewActivityClicked
                    else -> throw IllegalArgumentException()
                }
            }
            // resubscribe after an unexpected menu item fails the stream
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Must be assigned before pagerInteractions, because the pager block hands this TabLayout to
     * TabLayoutMediator.
     */
    private var tabsInteractions by didSet<TabLayout> {}
    private var pagerInteractions by didSet<ViewPager2> {
        // The null check keeps a repeat assignment of the same ViewPager2 from getting a second
        // adapter and mediator.
        if (adapter == null) {
            val pagerAdapter = pagerAdapterProvider()
            pagerAdapter.items = pagerItems
            pagerAdapter.notifyDataSetChanged()
            adapter = pagerAdapter
            // Tab titles are read from the adapter's items, the same list as pagerItems, so tab i
            // shows pagerItems[i].title.
            TabLayoutMediator(tabsInteractions, this, true) { tab, position ->
                tab.text = (adapter as InteractionsHostPagerAdapter).items[position].title
            }.attach()
        }
    }
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Any scroll state change expands the app bar, so the tabs stay in view while paging.
            appbarLayout.setExpanded(true)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // position indexes pagerItems directly, e.g. selecting the second tab sends
            // PageChanged(pagerItems[1]).
            uiEvents.accept(UiEvent.PageChanged(pagerItems[position]))
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_interactions_host, container, false)
    }

    override fun bindViews(rootView: View) {
        appbarLayout = rootView.findViewById(R.id.appbarlayout_interactionshost)
        toolbar = rootView.findViewById(R.id.toolbar_interactionshost)
        tabsInteractions = rootView.findViewById(R.id.tablayout_interactionshost)
        pagerInteractions = rootView.findViewById(R.id.viewpager_interactionshost)

        val context = rootView.context
        configureAddActivityMenu(rootView, context)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Registered here and removed in onPause, so PageChanged is only emitted while resumed.
        pagerInteractions.registerOnPageChangeCallback(pageChangeCallback)
        appbarLayout.setExpanded(true)
        // report the current page once the pager has settled
        pagerInteractions.postDelayed({ uiEvents.accept(UiEvent.PageUpdated(pagerItems[pagerInteractions.currentItem])) }, 600)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        pagerInteractions.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_interactions, menu)
    }

    private fun configureAddActivityMenu(view: View, context: Context) {
        // The sheet and its adapter live as long as the states subscriptions in disposeBag.
        val addNewActivityDialog = ListBottomDialogFragment().apply {
            title = context.getString(R.string.add_new)
            // Four rows always head the list in this order: task, event, call, note.
            val defaultAdapterItems = listOf(
                ActivityOptionsMenuItem(ID_MENU_ITEM_TASK, icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red), text = context.resources.getString(R.string.task)),
                ActivityOptionsMenuItem(ID_MENU_ITEM_EVENT, icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple), text = context.resources.getString(R.string.event)),
                ActivityOptionsMenuItem(ID_MENU_ITEM_CALL, icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink), text = context.resources.getString(R.string.call)),
                ActivityOptionsMenuItem(ID_MENU_ITEM_NOTE, icon = ContextCompat.getDrawable(context, R.drawable.ic_note_yellow), text = context.resources.getString(R.string.note))
            )

            adapter = IconedTextAdapter<ActivityOptionsMenuItem>().apply {
                // The comparison looks only at activityTypes and dealMenuVisible, so a state
                // change that only flips addNewActivityMenuVisible does not rebuild the rows.
                states.distinctUntilChanged { state1, state2 ->
                    state1.activityTypes.equalTo(state2.activityTypes) &&
                            state1.dealMenuVisible == state2.dealMenuVisible
                }.subscribe {
                    // Example: dealMenuVisible true with two activity types gives task, event,
                    // call, note, deal, separator and two custom rows, eight in all; with no types
                    // the separator is left out.
                    val items = defaultAdapterItems.toMutableList().apply {
                        if (it.dealMenuVisible) {
                            val dealItem = ActivityOptionsMenuItem(ID_MENU_ITEM_DEAL, icon = ContextCompat.getDrawable(context, R.drawable.ic_deal_green), text = context.resources.getString(R.string.deal))
                            this.add(dealItem)
                        }
                        if (it.activityTypes.isNotEmpty()) {
                            val customActivitiesSeparator = ActivityOptionsMenuItem(
                                ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                                text = context.getString(R.string.custom_activities),
                                textColor = R.color.cpv_text_label_light,
                                separator = true
                            )
                            this.add(customActivitiesSeparator)
                        }
                        // When getActivityLogoResourceId returns null for a logoId, the row gets
                        // no icon.
                        it.activityTypes.forEach { item ->
                            val customActivity = ActivityOptionsMenuItem(
                                ID_MENU_ITEM_CUSTOM_ACTIVITY,
                                item.typeId,
                                view.getActivityLogoResourceId(item.logoId)?.let { ContextCompat.getDrawable(context, it) },
                                item.typeName
                            )
                            this.add(customActivity)
                        }
                    }

                    this.acceptItems(items)
                    this.notifyDataSetChanged()
                }.addTo(disposeBag)
                // Each add event takes the tab selected at tap time; the separator id has no
                // branch, so tapping it emits nothing.
                setItemClickListener {
                    when (it.menuId) {
                        ID_MENU_ITEM_TASK -> uiEvents.accept(
                            UiEvent.AddTaskClicked(pagerItems[pagerInteractions.currentItem])
                        )
                        ID_MENU_ITEM_EVENT -> uiEvents.accept(
                            UiEvent.AddEventClicked(pagerItems[pagerInteractions.currentItem])
                        )
                        ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked(pagerItems[pagerInteractions.currentItem]))
                        ID_MENU_ITEM_NOTE -> uiEvents.accept(
                            UiEvent.AddNoteClicked(pagerItems[pagerInteractions.currentItem])
                        )
                        ID_MENU_ITEM_DEAL -> uiEvents.accept(
                            UiEvent.AddDealClicked(pagerItems[pagerInteractions.currentItem])
                        )
                        ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(UiEvent.AddCustomActivityClicked(
                            pagerItems[pagerInteractions.currentItem],
                            typeId = it.typeId
                        ))
                    }
                }
            }

            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }
        // distinctUntilChanged means the sheet only reacts to changes in the flag; the isVisible
        // checks keep it from being shown twice or dismissed when hidden.
        states.map { it.addNewActivityMenuVisible }.distinctUntilChanged().subscribe { visible ->
            with(addNewActivityDialog) {
                when {
                    visible && !isVisible -> show(this@InteractionsHostView.fragmentManager, TAG_ADD_NEW_ACTIVITY_MENU)
                    !visible && isVisible -> dismiss()
                }
            }
        }.addTo(disposeBag)
        // The state must turn addNewActivityMenuVisible back to false after this event; otherwise
        // a later true is filtered as unchanged and the sheet does not reopen.
        addNewActivityDialog.setCancelListener {
            uiEvents.accept(UiEvent.AddNewActivityCanceled)
        }
    }
}
