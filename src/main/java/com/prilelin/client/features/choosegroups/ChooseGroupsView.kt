/*
 * Renders a screen for picking user groups. Taps on the toolbar, the menu and the list become
 * UiEvent values pushed into uiEvents, and each ViewModel from states redraws the toolbar, group
 * list, empty-list text, loading group and an error snackbar. bindViews assigns each found widget
 * to a didSet-backed property, and that assignment is what subscribes the widget's streams into
 * disposeBag. The item binder and ListPaddingDecoration apply the same neighbour test to decide
 * whether a GroupItem stands alone, opens, continues or closes a run of GroupItems, so row shapes
 * and gaps agree.
 */
package com.prilelin.client.features.choosegroups

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ChooseGroupsView(activity: AppCompatActivity) :
  MviCoreView<ChooseGroupsView.UiEvent, ChooseGroupsView.ViewModel>(
  ), HasMenu {
  // region Holders
  private var toolbar: Toolbar by didSet<Toolbar> {
    activity.setSupportActionBar(this)

    navigationClicks()
      .map { UiEvent.BackClicked }
      .subscribe(uiEvents)
      .addTo(disposeBag)

    // Only menuitem_add maps to DoneClicked; any other id throws, and retry resubscribes to
    // itemClicks so one unknown item does not end the click stream for good.
    itemClicks()
      .map { item ->
        when (item.itemId) {
          R.id.menuitem_add -> UiEvent.DoneClicked
          else -> throw IllegalArgumentException()
        }
      }
      .retry()
      .subscribe(uiEvents)
      .addTo(disposeBag)
  }

  private var listGroups: RecyclerView by didSet<RecyclerView> {
    // Clearing existing decorations first keeps a repeated assignment from stacking a second
    // ListPaddingDecoration.
    removeItemDecorations()
    addItemDecoration(ListPaddingDecoration)
    // disable item animations
    itemAnimator = null

    val adapter = HeterogeneousAdapter()
    adapter.addDelegate(
      adapterDelegate<GroupItem, HeterogeneousAdapter.Item>(R.layout.item_choose_group) {
        // Sends the selection the row was bound with, i.e. the state before this tap, not a
        // toggled value.
        itemView.setOnClickListener { uiEvents.accept(UiEvent.GroupClicked(item.group, item.isSelected)) }

        val imageAvatar = findViewById<ImageView>(R.id.imageview_itemchoosegroup_avatar)
        val textName = findViewById<TextView>(R.id.textview_itemchoosegroup_name)
        val iconChecked = findViewById<ImageView>(R.id.imageview_itemchoosegroup_checkbox)

        bind {
          // getOrNull gives null past either end, which counts as not a GroupItem. Example with
          // items [header, A, B, C, header, D]: D has no GroupItem neighbour and gets the full
          // rounded shape, A has none before it and gets the rounded top, C has none after it and
          // gets the rounded bottom, and B gets the sides-only shape.
          val firstInSection = adapter.items.getOrNull(adapterPosition - 1) !is GroupItem
            && adapter.items.getOrNull(adapterPosition + 1) !is GroupItem
          val previousItemInSection = adapter.items.getOrNull(adapterPosition - 1) is GroupItem
          val nextItemInSection = adapter.items.getOrNull(adapterPosition + 1) is GroupItem
          itemView.background = ContextCompat.getDrawable(
            context,
            when {
              firstInSection -> R.drawable.background_rounded_full_bordered
              !previousItemInSection -> R.drawable.background_rounded_top_bordered
              !nextItemInSection ->
                R.drawable.background_rounded_botom_bordered_with_top_divider
              else -> R.drawable.background_sides_bordered_with_top_divider
            }
          )
          imageAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.background_group_avatar))
          textName.text = item.group.name
          iconChecked.setImageDrawable(ContextCompat.getDrawable(
            context,
            if (item.isSelected) R.drawable.ic_checkbox_checked
            else R.drawable.ic_checkbox_unchecked
          ))
        }
      }
    )
    // Items are compared with equalTo, so a state that changes only loading or error does not
    // resubmit the list to the adapter.
    states.distinctUntilChanged { oldState, newState ->
      oldState.items.equalTo(newState.items)
    }.subscribe { viewModel ->
      adapter.accept(viewModel.items)
    }
      .addTo(disposeBag)
    this.adapter = adapter

    // The list stays visible while loading, even with no items yet.
    states.map { viewModel -> viewModel.items.isNotEmpty() || viewModel.isLoading }
      .distinctUntilChanged()
      .subscribe(visibility())
      .addTo(disposeBag)
  }

  private var textEmptyList: View by didSet<View> {
    // Visibility follows the view model's isEmpty flag, not the size of items.
    states.map { viewModel -> viewModel.isEmpty }
      .distinctUntilChanged()
      .subscribe(visibility())
      .addTo(disposeBag)
  }

  private var groupProgress: Group by didSet<Group> {
    states.map { viewModel -> viewModel.isLoading }
      .distinctUntilChanged()
      .subscribe(visibility())
      .addTo(disposeBag)
  }
  // endregion

  private var notificationsError: Snackbar? = null

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
    inflater.inflate(R.layout.fragment_choose_groups, container, false)

  override fun bindViews(rootView: View) {
    toolbar = rootView.findViewById(R.id.toolbar_choosegroups)
    listGroups = rootView.findViewById(R.id.recyclerview_choosegroups)
    textEmptyList = rootView.findViewById(R.id.textview_choosegroups_empty_list)
    groupProgress = rootView.findViewById(R.id.group_choosegroups_loading)

    configureNotifications(rootView)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_choose_groups, menu)
  }

  override fun onPause(owner: LifecycleOwner) {
    notificationsError?.dismiss()
    notificationsError = null
  }

  // region Notifications
  private fun configureNotifications(view: View) {
    states.distinctUntilChanged { oldState, newState ->
      oldState.error == newState.error
    }.subscribe { viewModel ->
      if (viewModel.error == null || !view.isShown) {
        notificationsError?.dismiss()
        notificationsError = null
        return@subscribe
      }

      val resources = view.resources
      // An AppError supplies its own message; any other throwable gets the generic string.
      val messageError = if (viewModel.error is AppError) viewModel.error.messageError
      else resources.getString(R.string.something_went_wrong_error)

      // The previous snackbar is dismissed before it is replaced, so at most one is tracked and
      // shown at a time.
      notificationsError?.dismiss()
      notificationsError = Snackbar
        .make(view, messageError, Snackbar.LENGTH_INDEFINITE)
        .also(Snackbar::show)
    }
      .addTo(disposeBag)
  }
  // endregion

  data class ViewModel(
    val items: List<HeterogeneousAdapter.Item>,
    val isLoading: Boolean,
    val isEmpty: Boolean,
    val error: Throwable?
  )

  /**
   * Events this view emits through uiEvents.
   */
  sealed class UiEvent {
    object BackClicked : UiEvent()
    object DoneClicked : UiEvent()
    class GroupClicked(
      val group: UsersGroupEntity,
      val isSelected: Boolean
    ) : UiEvent()
  }

  /**
   * The row type that the neighbour checks test for; any other HeterogeneousAdapter.Item breaks a
   * run.
   */
  class GroupItem(
    val group: UsersGroupEntity,
    val isSelected: Boolean
  ) : HeterogeneousAdapter.Item

  /**
   * The four numbers become leftPadding, topPadding, rightPadding and bottomPadding and are
   * converted with dip when applied.
   */
  object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val position = parent.getChildAdapterPosition(view)
      // The cast expects the HeterogeneousAdapter installed in listGroups; offsets are asked for
      // during layout, after that adapter is set.
      val adapter = parent.adapter as HeterogeneousAdapter
      val firstInSection = adapter.items.getOrNull(position - 1) !is GroupItem
        && adapter.items.getOrNull(position + 1) !is GroupItem
      val previousItemInSection = adapter.items.getOrNull(position - 1) is GroupItem
      val nextItemInSection = adapter.items.getOrNull(position + 1) is GroupItem

      outRect.left = view.dip(leftPadding)
      // Inner edges between neighbouring GroupItems get no gap, so a run's backgrounds join. In
      // [header, A, B, C], A keeps only its top padding, C only its bottom padding, and B neither,
      // while all three keep left and right padding.
      outRect.top = if (!firstInSection && previousItemInSection) 0
      else view.dip(topPadding)
      outRect.right = view.dip(rightPadding)
      outRect.bottom = if (!firstInSection && nextItemInSection) 0
      else view.dip(bottomPadding)
    }
  }
}

// Holds a view reference and runs the given block on the view each time it is assigned
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
  object : ReadWriteProperty<Any?, T> {
    // Stays null until the first assignment, so reading the property before bindViews throws.
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
      value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
      // onSet runs on every assignment, not only the first, and each run adds its subscriptions to
      // disposeBag again.
      value.onSet()
    }
  }
