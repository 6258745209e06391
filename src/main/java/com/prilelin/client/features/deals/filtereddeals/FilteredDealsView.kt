/*
 * Renders a filtered list of deals as an MVI view: the inherited `states` stream drives the
 * toolbar title, a sticky-header list, an empty-list text, a progress group and an error snackbar,
 * while clicks and scroll events are pushed into `uiEvents`. `bindViews` assigns each view
 * property, and the `didSet` block of that property subscribes the view to `states`, adding each
 * subscription to `disposeBag`. Besides the items from the state, the adapter keeps its own
 * trailing progress item during load-more. `onPause` dismisses any error snackbar still shown.
 */
package com.prilelin.client.features.deals.filtereddeals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.features.deals.dealDelegate
import com.prilelin.client.features.deals.newDealDelegate
import com.prilelin.client.features.deals.progressBarDelegate
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo

class FilteredDealsView(
  activity: AppCompatActivity
) : MviCoreView<FilteredDealsView.UiEvent, FilteredDealsView.ViewModel>() {

  sealed class UiEvent {
    object BackClicked : UiEvent()
    class DealClicked(val deal: DealEntity) : UiEvent()
    class NewDealClicked(val deal: NewDealEntity) : UiEvent()
    object LoadMoreRequested : UiEvent()
  }

  /**
   * `isLoading` covers the main load and drives the list, empty-text and progress visibility,
   * while `isLoadingMore` and `areAllDataLoaded` gate paging; a non-null `error` shows a snackbar.
   */
  data class ViewModel(
    val items: List<StickyHeaderHeterogeneousAdapter.Item>,
    val stageName: String,
    val isLoading: Boolean,
    val isLoadingMore: Boolean,
    val areAllDataLoaded: Boolean,
    val error: Throwable?
  )

  /**
   * Holds the indefinite error snackbar currently on screen so it can be dismissed when the error
   * clears, when a new error replaces it, or on pause.
   */
  private var notificationsError: Snackbar? = null

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
    return inflater.inflate(R.layout.fragment_deals, container, false)
  }

  override fun bindViews(rootView: View) {
    toolbar = rootView.findViewById(R.id.toolbar_deals)
    listDeals = rootView.findViewById(R.id.recyclerview_deals)
    textEmptyList = rootView.findViewById(R.id.textview_deals_empty_list)
    groupProgress = rootView.findViewById(R.id.group_deals_loading)

    // Wires the error snackbar to the root view, so the messages are not tied to any single child
    // view.
    configureNotifications(rootView)
  }

  override fun onPause(owner: LifecycleOwner) {
    notificationsError?.dismiss()
    notificationsError = null
  }

  private var toolbar: Toolbar by didSet { toolbar ->
    activity.setSupportActionBar(toolbar)
    toolbar.setNavigationIcon(R.drawable.ic_back_blue)

    // The title is set only when `stageName` differs from the previous state, not on every
    // emission.
    states
      .distinctUntilChanged { previous, current -> previous.stageName == current.stageName }
      .map { it.stageName }
      .subscribe { toolbar.title = it }
      .addTo(disposeBag)

    toolbar.navigationClicks()
      .map { UiEvent.BackClicked }
      .subscribe(uiEvents)
      .addTo(disposeBag)
  }

  private var listDeals: RecyclerView by didSet { list ->
    list.removeItemDecorations()
    list.itemAnimator = null

    val adapter = StickyHeaderHeterogeneousAdapter().apply {
      addDelegate(dealDelegate { deal -> uiEvents.accept(UiEvent.DealClicked(deal)) })
      addDelegate(newDealDelegate { deal -> uiEvents.accept(UiEvent.NewDealClicked(deal)) })

      addDelegate(progressBarDelegate)
    }

    // The items are compared by content through `equalTo`, so the adapter receives a new list only
    // when that content changes.
    states
      .distinctUntilChanged { previous, current -> previous.items.equalTo(current.items) }
      .subscribe { (items) -> adapter.accept(items) }
      .addTo(disposeBag)

    // Appends or removes the trailing progress item once the load-more state settles
    states
      .map { it.isLoadingMore }
      .distinctUntilChanged()
      .subscribe { isLoadingMore ->
        list.postDelayed({
          // The `lastOrNull` check keeps a second progress item from being added. With 10 items,
          // appending gives 11, notifies an insert at index 10 and scrolls to index 10.
          if (isLoadingMore && adapter.items.lastOrNull() !is ProgressBarItem) {
            adapter.accept(adapter.items + ProgressBarItem())

            adapter.notifyItemInserted(adapter.items.size - 1)
            list.smoothScrollToPosition(adapter.itemCount - 1)
          } else {
            if (adapter.items.lastOrNull() is ProgressBarItem) {
              // The item is dropped first, so `items.size` is now the old last index: 11 items
              // become 10 and removal is notified at index 10.
              adapter.accept(adapter.items.dropLast(1))
              adapter.notifyItemRemoved(adapter.items.size)
            }
          }
        }, 300)
      }
      .addTo(disposeBag)

    list.adapter = adapter
    list.layoutManager =
      StickyLayoutManager(list.context, list.adapter as StickyHeaderHeterogeneousAdapter)

    // A load-more request is sent only when scrolling stops near the bottom and no load is running
    // or pending. `withLatestFrom` pairs each scroll event with the latest state and drops scroll
    // events that arrive before any state has been emitted.
    list
      .scrollStateChanges()
      .withLatestFrom(states)
      .filter { (scrollState, viewModel) ->
        !viewModel.isLoading &&
        !viewModel.isLoadingMore &&
        !viewModel.areAllDataLoaded &&
        scrollState == RecyclerView.SCROLL_STATE_IDLE &&
        list.checkLoadingMoreBottomThreshold()
      }
      .map { UiEvent.LoadMoreRequested }
      .subscribe(uiEvents)
      .addTo(disposeBag)

    // The list stays visible during loading even when it is empty. This keeps it the exact
    // complement of the empty-list text below.
    states
      .map { it.items.isNotEmpty() || it.isLoading }
      .distinctUntilChanged()
      .subscribe(list.visibility())
      .addTo(disposeBag)
  }

  private var textEmptyList: View by didSet { view ->
    states
      .map { it.items.isEmpty() && !it.isLoading }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  private var groupProgress: Group by didSet { group ->
    states
      .map { it.isLoading }
      .distinctUntilChanged()
      .subscribe(group.visibility())
      .addTo(disposeBag)
  }

  private fun configureNotifications(view: View) {
    states.distinctUntilChanged { previous, current -> previous.error == current.error }
      .subscribe { (_, _, _, _, _, error) ->
        if (error != null) {
          // An `AppError` supplies its own message. Any other throwable shows the generic error
          // string.
          val messageError = if (error is AppError) {
            error.messageError
          } else {
            view.resources.getString(R.string.something_went_wrong_error)
          }

          // The previous snackbar is dismissed before being replaced, so only one error is ever
          // shown.
          notificationsError?.dismiss()
          notificationsError = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
            .apply { show() }
        } else {
          notificationsError?.dismiss()
          notificationsError = null
        }
      }
      .addTo(disposeBag)
  }
}
