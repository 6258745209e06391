/*
 * ChooseDealsView renders a stream of ViewModel states into a searchable, paged list of selectable
 * deals and sends user actions as UiEvents. Each widget property wires its subscriptions to
 * `states` in a didSet block that receives the assigned widget, and every subscription is added to
 * disposeBag. createView inflates the layout, bindViews then assigns the widgets, and the menu
 * items are wired only once onCreateOptionsMenu runs. Typed queries become SearchClicked,
 * scrolling to the end of the list becomes LoadMoreRequested, and tapping a deal becomes
 * DealClicked. Errors appear as an indefinite snackbar that onPause dismisses.
 */
package com.prilelin.client.features.choosedeals

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.hideSoftKeyboard
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import com.prilelin.client.common.platform.didSet

class ChooseDealsView(activity: AppCompatActivity) :
    MviCoreView<ChooseDealsView.UiEvent, ChooseDealsView.ViewModel>(),
    HasMenu {

    private companion object {
        /**
         * Milliseconds the search text must stay unchanged before a search is sent.
         */
        const val SEARCH_INPUT_DELAY = 300L
        /**
         * Queries shorter than this are never sent: typing "a" sends nothing, while "ab" is sent
         * after the delay.
         */
        const val SEARCH_QUERY_MIN_LENGTH = 2
    }

    /**
     * The snackbar showing the current error, or null; configureNotifications replaces it and
     * onPause dismisses it.
     */
    private var notificationsError: Snackbar? = null

    private var toolbar: Any by ToolbarProperty(activity, this)

    /**
     * The query from the state is written into the field only when it differs from the text
     * already shown, so the user's own typing is not overwritten and the cursor does not jump.
     */
    private var editSearch: EditText by didSet { text ->
        states.map { state -> state.query }
            .distinctUntilChanged()
            .filter { query -> query != text.text.toString() }
            .subscribe { query ->
                text.setText(query)
                // setText puts the cursor at the start, so it is moved to the end of the restored
                // query.
                text.setSelection(text.text.length)
            }.addTo(disposeBag)

        // Because of distinctUntilChanged, this fires only when search turns visible, not on every
        // state; focus and the keyboard are then requested.
        states.map { state -> state.isSearchVisible }
            .distinctUntilChanged()
            .filter { isVisible -> isVisible }
            .subscribe { _ ->
                text.requestFocus()
                val imm = text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
            }.addTo(disposeBag)

        states.map { state -> state.isSearchVisible }
            .distinctUntilChanged()
            .subscribe(text.visibility()).addTo(disposeBag)

        // The length filter runs before debounce, so short text never restarts the timer. debounce
        // emits on RxJava's computation scheduler, so the chain returns to the main thread before
        // it reads the latest state. A query that settles while a load is running is dropped, not
        // queued, and nothing is sent until `states` has emitted once.
        text.textChanges()
            .filter { query -> query.length >= SEARCH_QUERY_MIN_LENGTH }
            .debounce(SEARCH_INPUT_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { query -> query.toString() }
            .withLatestFrom(states)
            .filter { (_, state) -> !state.isLoading }
            .map { (query, _) -> UiEvent.SearchClicked(query) }
            .subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * Menu items exist only after the options menu is inflated, so these subscriptions start in
     * onCreateOptionsMenu and not in bindViews.
     */
    private var menuItemSearch: MenuItem by didSet { item ->
        states.map(SearchHiddenSelector)
            .distinctUntilChanged()
            .subscribe(SearchMenuItemVisibility(item)).addTo(disposeBag)
    }

    private var menuItemClearSearch: MenuItem by didSet { item ->
        states.map(ClearSearchVisibleSelector)
            .distinctUntilChanged()
            .subscribe(ClearSearchMenuItemVisibility(item)).addTo(disposeBag)
    }

    private var listDeals: RecyclerView by didSet { view ->
        view.removeItemDecorations()
        view.addItemDecoration(ListPaddingDecoration)
        view.itemAnimator = null
        val listAdapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<DealItem, HeterogeneousAdapter.Item>(R.layout.item_choose_deal) {
                val textTitle = findViewById<TextView>(R.id.textview_choose_deal_title)
                val imageDone = findViewById<View>(R.id.imageview_choose_deal_done)
                itemView.setOnClickListener {
                    // The tap requests the opposite selection. The row itself does not change, and
                    // its checkmark updates only when a new state arrives with new items.
                    uiEvents.accept(UiEvent.DealClicked(item.deal, item.isSelected.not()))
                }
                bind {
                    textTitle.text = item.deal.name
                    imageDone.isVisible = item.isSelected
                }
            })
            addDelegate(adapterDelegate<ProgressBarItem, HeterogeneousAdapter.Item>(R.layout.item_progress_bar, block = ProgressItemBinder))

            // The adapter is rebuilt only when the items or the load-more flag change. While more
            // data is loading, a progress row is appended, so 10 deals give 11 rows.
            states.distinctUntilChanged { prev, next ->
                prev.items == next.items && prev.isLoadingMore == next.isLoadingMore
            }
                .subscribe { state ->
                    items = if (state.isLoadingMore) state.items + ProgressBarItem else state.items
                    notifyDataSetChanged()
                }.addTo(disposeBag)

            val adapter = this
            // A new query scrolls back to the top so the new results are seen from their first
            // row; an empty adapter is not scrolled.
            states.map { state -> state.query }
                .distinctUntilChanged()
                .subscribe { _ ->
                    if (adapter.itemCount > 0) view.scrollToPosition(0)
                }.addTo(disposeBag)
        }

        view.adapter = listAdapter

        // Any change of scroll state is checked. If nothing is loading, more data remains and the
        // list cannot scroll further down, one LoadMoreRequested is sent.
        view.scrollStateChanges()
            .withLatestFrom(states)
            .filter { (_, state) ->
                !state.isLoading &&
                        !state.isLoadingMore &&
                        !state.areAllDataLoaded &&
                        !view.canScrollVertically(1)
            }
            .map { UiEvent.LoadMoreRequested }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The list is hidden whenever the state has no items.
        states.map { state -> state.items.isNotEmpty() }
            .distinctUntilChanged()
            .subscribe(view.visibility()).addTo(disposeBag)
    }

    private var textNothingFound: View by didSet { view ->
        states.map { state -> state.isEmpty && state.nothingFound }
            .distinctUntilChanged()
            .subscribe(view.visibility()).addTo(disposeBag)
    }

    private var textEmptyList: View by didSet { view ->
        states.map { state -> state.isEmpty && state.nothingFound.not() }
            .distinctUntilChanged()
            .subscribe(view.visibility()).addTo(disposeBag)
    }

    private var groupProgress: Group by didSet { group ->
        states.map { state -> state.isLoading && state.isEmpty.or(state.nothingFound).not() }
            .distinctUntilChanged()
            .subscribe(group.visibility()).addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // The container supplies layout parameters only; attaching the view is left to the caller.
        return inflater.inflate(R.layout.fragment_choose_deals, container, false)
    }

    /**
     * Each assignment below starts that widget's subscriptions.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_choosedeals)
        editSearch = rootView.findViewById(R.id.edittext_choosedeals_search)
        listDeals = rootView.findViewById(R.id.recyclerview_choosedeals)
        textNothingFound = rootView.findViewById(R.id.textview_choosedeals_nothing_found)
        textEmptyList = rootView.findViewById(R.id.textview_choosedeals_empty_list)
        groupProgress = rootView.findViewById(R.id.group_choosedeals_loading)
        configureNotifications(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_choose_deals, menu)
        menuItemSearch = menu.findItem(R.id.menuitem_search)
        menuItemClearSearch = menu.findItem(R.id.menuitem_clear_search)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment with a view. Because errors are
     * compared by value, a dismissed error is not shown again after resume until the error
     * changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only changes of the error are handled, so a state that repeats the same error leaves the
        // current snackbar in place.
        states.distinctUntilChanged { prev, next -> prev.error == next.error }.subscribe {
            when {
                // An error that arrives while a snackbar is already showing replaces it. Errors
                // are dropped while the view is not shown.
                it.error == null || view.isShown.not() -> {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
                else -> {
                    notificationsError?.dismiss()
                    // AppError supplies its own message, and any other throwable gets the generic
                    // text. LENGTH_INDEFINITE keeps the bar up until it is replaced or dismissed.
                    notificationsError = Snackbar.make(view, when (it.error) {
                        is AppError -> it.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }, Snackbar.LENGTH_INDEFINITE).apply {
                        show()
                    }
                }
            }
        }.addTo(disposeBag)
    }

    /**
     * The state rendered by the view. isEmpty and nothingFound choose the placeholder, and the
     * loading flags gate paging and searching.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val query: String,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val isSearchVisible: Boolean,
        val isEmpty: Boolean,
        val nothingFound: Boolean,
        val areAllDataLoaded: Boolean,
        val error: Throwable?
    )

    /**
     * Events sent through uiEvents. In this file, only SearchClicked, LoadMoreRequested and
     * DealClicked are produced.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()

        object ShowSearchClicked : UiEvent()

        object HideSearchClicked : UiEvent()

        class SearchClicked(
            val query: String
        ) : UiEvent()

        object LoadMoreRequested : UiEvent()

        class DealClicked(
            val deal: DealEntity,
            val isSelected: Boolean
        ) : UiEvent()

        object DoneClicked : UiEvent()
    }

    /**
     * A single shared row appended after the deals while more are loading.
     */
    object ProgressBarItem : HeterogeneousAdapter.Item

    class DealItem(val deal: DealEntity, val isSelected: Boolean) : HeterogeneousAdapter.Item

    // Consecutive deal items are drawn as one bordered group.
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Neighbours are read from the adapter's item list. A deal gets top padding only when
            // the row above it is not a deal, and bottom padding only when the row below it is not
            // a deal, so adjacent deals touch. With three deals in a row, the first gets a rounded
            // top, the middle one gets sides only, and the last gets a rounded bottom.
            val itemPosition = parent.getChildAdapterPosition(view)
            // The cast holds because listDeals sets a HeterogeneousAdapter.
            val adapter = parent.adapter as HeterogeneousAdapter
            val items = adapter.items
            val hasTopItem = items.getOrNull(itemPosition - 1) is DealItem
            val hasBottomItem = items.getOrNull(itemPosition + 1) is DealItem
            val isSinglePerGroup = hasTopItem.not() && hasBottomItem.not()

            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(topPadding.takeIf { hasTopItem.not() || isSinglePerGroup } ?: 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(bottomPadding.takeIf { hasBottomItem.not() || isSinglePerGroup } ?: 0)

            // Only deal rows get a border drawable; the progress row counts as a non-deal
            // neighbour, so the deal above it gets a rounded bottom.
            if (adapter.items.getOrNull(itemPosition) is DealItem) {
                view.background = ContextCompat.getDrawable(parent.context, when {
                    isSinglePerGroup -> R.drawable.background_rounded_full_bordered
                    hasTopItem.not() -> R.drawable.background_rounded_top_bordered
                    hasBottomItem.not() -> R.drawable.background_rounded_botom_bordered_with_top_divider
                    else -> R.drawable.background_sides_bordered_with_top_divider
                })
            }
        }
    }
}
