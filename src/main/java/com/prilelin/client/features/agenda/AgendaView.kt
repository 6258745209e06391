/*
 * Renders the agenda screen: a toolbar with refresh, add and filter actions, a tab strip over a
 * non-swipeable pager of agenda widgets, and a bottom dialog for picking what kind of activity to
 * add. AgendaView turns clicks, page selections and dialog picks into UiEvent values pushed to
 * uiEvents, and redraws itself from the ViewModel stream in states. bindViews assigns the toolbar,
 * tabs and pager in that order, because the pager's setup attaches to the tabs already set.
 * Subscriptions tied to the options menu live in their own disposable set, so a rebuilt menu can
 * drop the old ones.
 */
package com.prilelin.client.features.agenda

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.getActivityLogoResourceId
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet as notNull
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddCallClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddCustomActivityClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddEventClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddNewActivityCanceled
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddNewActivityClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.AddTaskClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.BackClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.FilterClicked
import com.prilelin.client.features.agenda.AgendaView.UiEvent.PageChanged
import com.prilelin.client.features.agenda.AgendaView.UiEvent.RefreshClicked
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * The pager adapter comes from a provider lambda and is built once, when the pager view is
 * assigned; hasNavigateBack only decides whether the toolbar shows a back icon.
 */
internal class AgendaView(
  private val activity: AppCompatActivity,
  private val fragmentManager: FragmentManager,
  private val hasNavigateBack: Boolean,
  private val pagerAdapterProvider: () -> AgendaPagerAdapter,
) : MviCoreView<AgendaView.UiEvent, AgendaView.ViewModel>(), HasMenu {
    /**
     * The delegate block receives the assigned Toolbar as it, makes it the activity's action bar
     * with the title hidden, and routes its clicks into uiEvents.
     */
    private var toolbar: Toolbar by notNull {
        this@AgendaView.activity.apply {
          setSupportActionBar(it)
          supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        it.setNavigationIcon(
          if (hasNavigateBack) {
            ContextCompat.getDrawable(it.context, R.drawable.ic_back_blue)
          } else {
            null
          }
        )
        // Each tap on the navigation icon becomes BackClicked, even when no icon is set.
        it.navigationClicks().map { BackClicked }.subscribe(uiEvents).addTo(disposeBag)
        // A menu id outside the three handled ones throws, and retry resubscribes to item clicks
        // so later taps still produce events.
        it.itemClicks().map { menuItem ->
          when (menuItem.itemId) {
            R.id.menuitem_refresh -> RefreshClicked
            // The date is taken at the moment of the tap, not when the menu was built.
            R.id.menuitem_add_activity -> AddNewActivityClicked(getCurrentIsoDateTime())
            R.id.menuitem_filter -> FilterClicked
            else -> throw IllegalArgumentException()
          }
        }.retry().subscribe(uiEvents).addTo(disposeBag)
    }

    private var tabsAgenda: TabLayout by notNull {
        // The first tab carries a badge with today's count
        states.distinctUntilChanged { oldState, newState ->
            oldState.todayCount == newState.todayCount && it.getTabAt(0)?.badge != null
        }.subscribe { viewModel ->
            if (it.tabCount > 1) {
                // The badge goes only on the first tab, and only when there is more than one tab.
                // With at most 3 characters, a count of 150 shows as "99+".
                val badge = it.getTabAt(0)?.orCreateBadge
                // A count of zero or below hides an existing badge rather than showing 0.
                if (viewModel.todayCount > 0) {
                    badge?.apply {
                        isVisible = true
                        backgroundColor = ContextCompat.getColor(it.context, R.color.badge_background_color)
                        maxCharacterCount = 3
                        number = viewModel.todayCount
                    }
                } else {
                    badge?.isVisible = false
                }
            }
        }.addTo(disposeBag)
    }
    private var pagerAgenda: ViewPager2 by notNull {
      // Swiping is off, so pages change only through tab taps handled by TabLayoutMediator.
      it.isUserInputEnabled = false
      val pagerAdapter = pagerAdapterProvider()
      // Emits only when the widgets list differs from the previous one by equalTo; an empty list
      // is filtered out and never clears the pages already shown.
      states.distinctUntilChanged { oldState, newState -> oldState.widgets.equalTo(newState.widgets) }
          .filter { it.widgets.isNotEmpty() }
          .subscribe {
            pagerAdapter.widgets = it.widgets
            pagerAdapter.notifyDataSetChanged()
          }
          .addTo(disposeBag)
      it.adapter = pagerAdapter
      // tabsAgenda must already be assigned here. The true argument makes the mediator rebuild the
      // tabs after notifyDataSetChanged, so titles follow the new widgets.
      TabLayoutMediator(tabsAgenda, it, true) { tab, position ->
        tab.text = (it.adapter as AgendaPagerAdapter).getTitle(position)
      }.attach()
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Maps the selected position to its AgendaScreenType through the adapter, so the event
        // names the screen, not the index.
        uiEvents.accept(PageChanged((pagerAgenda.adapter as AgendaPagerAdapter).getItem(position)))
      }
    }

    /**
     * Kept apart from disposeBag because the options menu can be inflated again; clear leaves the
     * set usable for the next menu.
     */
    private val menuDisposables = CompositeDisposable()

    /**
     * Progress shows exactly while isLoading is true and refresh shows exactly while it is false,
     * so only one of the two is visible at a time.
     */
    private var menuItemProgress: MenuItem by notNull {
        states.map { it.isLoading }
          .distinctUntilChanged()
          .subscribe(it::setVisible)
          .addTo(menuDisposables)
    }
    private var menuItemRefresh: MenuItem by notNull {
        states.map { !it.isLoading }
          .distinctUntilChanged()
          .subscribe(it::setVisible)
          .addTo(menuDisposables)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_agenda, container, false)
    }

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_agenda)
        tabsAgenda = rootView.findViewById(R.id.tablayout_agenda)
        pagerAgenda = rootView.findViewById(R.id.viewpager_agenda)

        // Builds the add-activity dialog; it needs a Context for strings and drawables and the
        // root view to resolve activity logos.
        rootView.context.configure(rootView)
    }

    override fun onStart(owner: LifecycleOwner) {
      super.onStart(owner)
      activity.makeStatusBarControlsLight()
    }

      override fun onResume(owner: LifecycleOwner) {
      super.onResume(owner)
      // The page callback is registered only between resume and pause, so no PageChanged events
      // are sent while the screen is paused.
      pagerAgenda.registerOnPageChangeCallback(pageChangeCallback)
    }

    override fun onPause(owner: LifecycleOwner) {
      super.onPause(owner)
      pagerAgenda.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    override fun onDestroy(owner: LifecycleOwner) {
      super.onDestroy(owner)
      menuDisposables.clear()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops the previous menu's visibility subscriptions before new items are bound, so old
        // MenuItem objects stop receiving states.
        menuDisposables.clear()
        inflater.inflate(R.menu.menu_agenda, menu)
        menuItemProgress = menu.findItem(R.id.menuitem_progress)
        // The progress item shows a progress bar layout as its action view.
        menuItemProgress.setActionView(R.layout.view_progress_bar)
        menuItemRefresh = menu.findItem(R.id.menuitem_refresh)
    }

    /**
     * The dialog is created once per bindViews; its list is rebuilt from state, and its show or
     * dismiss follows addNewActivityMenuVisible.
     */
    private fun Context.configure(rootView: View) {
        val addNewActivityDialog = ListBottomDialogFragment().apply {
          setTitle(this@configure.getString(R.string.add_new))
        }
        val initialMenuItems = listOf(
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_TASK,
                icon = ContextCompat.getDrawable(this, R.drawable.ic_check_red),
                text = resources.getString(R.string.task)
            ),
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_EVENT,
                icon = ContextCompat.getDrawable(this, R.drawable.ic_event_purple),
                text = resources.getString(R.string.event)
            ),
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_CALL,
                icon = ContextCompat.getDrawable(this, R.drawable.ic_phone_pink),
                text = resources.getString(R.string.call)
            )
        )
        val menuItemsAdapter = IconedTextAdapter<ActivityOptionsMenuItem>()
        // Each change in activityTypes rebuilds the whole list from the three fixed items. For
        // example, two custom types give task, event, call, a separator and two custom rows, six
        // in all; with no types there are three rows and no separator.
        states.distinctUntilChanged { oldState, newState -> oldState.activityTypes.equalTo(newState.activityTypes) }
            .subscribe { viewModel: ViewModel ->
                val menuItems = initialMenuItems.toMutableList()
                if (viewModel.activityTypes.isNotEmpty()) {
                    menuItems.add(
                        ActivityOptionsMenuItem(
                            menuId = ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                            text = getString(R.string.custom_activities),
                            textColor = R.color.cpv_text_label_light,
                            separator = true
                        )
                    )
                }
                viewModel.activityTypes.forEach { activity ->
                    menuItems.add(
                        ActivityOptionsMenuItem(
                            menuId = ID_MENU_ITEM_CUSTOM_ACTIVITY,
                            typeId = activity.typeId,
                            text = activity.typeName,
                            icon = rootView.getActivityLogoResourceId(activity.logoId)?.let {
                                ContextCompat.getDrawable(this, it)
                            }
                        )
                    )
                }
                menuItemsAdapter.acceptItems(menuItems)
                menuItemsAdapter.notifyDataSetChanged()
            }.addTo(disposeBag)
        menuItemsAdapter.setItemClickListener {
            // Separator rows and any other id fall through with no event; custom rows pass the
            // typeId of the chosen type.
            when (it.menuId) {
                ID_MENU_ITEM_TASK -> uiEvents.accept(AddTaskClicked)
                ID_MENU_ITEM_EVENT -> uiEvents.accept(AddEventClicked)
                ID_MENU_ITEM_CALL -> uiEvents.accept(AddCallClicked)
                ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(AddCustomActivityClicked(it.typeId))
            }
        }
        addNewActivityDialog.setAdapter(menuItemsAdapter)
        // The list gets 16 of padding from CommonListPaddingDecoration, with 0 for its second
        // argument.
        addNewActivityDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))
        states.map { it.addNewActivityMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !addNewActivityDialog.isVisible) {
                    addNewActivityDialog.show(fragmentManager, TAG_ADD_NEW_ACTIVITY_MENU)
                } else if (!visible && addNewActivityDialog.isVisible) {
                    addNewActivityDialog.dismiss()
                }
            }.addTo(disposeBag)
        // A user cancel is reported as its own event; the dialog's visibility otherwise follows
        // only addNewActivityMenuVisible.
        addNewActivityDialog.setCancelListener { uiEvents.accept(AddNewActivityCanceled) }
    }

    /**
     * Every event the view emits into uiEvents: toolbar taps, page selection, and picks or cancel
     * in the add-activity dialog.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()
        data object RefreshClicked : UiEvent()
        data class PageChanged(val currentItem: AgendaScreenType) : UiEvent()

        data object FilterClicked : UiEvent()

        data class AddNewActivityClicked(val date: String) : UiEvent()
        data object AddTaskClicked : UiEvent()
        data object AddEventClicked : UiEvent()
        data object AddCallClicked : UiEvent()
        data class AddCustomActivityClicked(val typeId: String) : UiEvent()
        data object AddNewActivityCanceled : UiEvent()
    }

    /**
     * State the view renders: pager widgets, dialog visibility and its custom types, the badge
     * count on the first tab, and the loading flag that swaps refresh for progress.
     */
    data class ViewModel(
        val widgets: List<TodayWidgetEntity>,

        val addNewActivityMenuVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>,

        val todayCount: Int,

        val isLoading: Boolean,
        val error: Throwable?
    )

    private companion object {
        /**
         * Tag under which the dialog is shown in fragmentManager.
         */
        const val TAG_ADD_NEW_ACTIVITY_MENU = "tag:add_new_activity_menu"

        /**
         * String ids that tell the dialog rows apart in the click listener; every custom type
         * shares one id and is told apart by its typeId.
         */
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"

        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR =
            "id:menu_item_custom_activities_separator"
    }
}
