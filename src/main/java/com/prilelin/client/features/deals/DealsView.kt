/*
 * Renders a deals screen from a stream of ViewModel states and turns toolbar, menu and list clicks
 * into UiEvent values pushed to uiEvents. bindViews looks up each view and assigns it to a
 * property whose didSet block receives the view as it and subscribes it to states, so a view
 * starts reacting to state only once it is bound. Every subscription is added to disposeBag. The
 * list, the empty-list text and the progress group take their visibility from items and isLoading,
 * while the error field drives an indefinite snackbar.
 */
package com.prilelin.client.features.deals

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class DealsView(
    activity: AppCompatActivity
) : MviCoreView<DealsView.UiEvent, DealsView.ViewModel>(), HasMenu {

    /**
     * configureNotifications is given rootView directly because the snackbar is anchored to it
     * rather than to any single bound view.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_deals)
        listDeals = rootView.findViewById(R.id.recyclerview_deals)
        textEmptyList = rootView.findViewById(R.id.textview_deals_empty_list)
        groupProgress = rootView.findViewById(R.id.group_deals_loading)
        configureNotifications(rootView)
    }

    /**
     * Holds the snackbar currently shown, or null when none is shown, so it can be replaced or
     * dismissed later.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_deals, container, false)

    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        // distinctUntilChanged sets the title only when the stuck flag flips, switching between
        // the stuck-deals text and the plain deals text.
        states
            .map { it.stuck }
            .distinctUntilChanged()
            .subscribe { pipelineStuck ->
                it.title = it.context.getString(if (pipelineStuck) R.string.stuck_deals else R.string.deals)
            }
            .addTo(disposeBag)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Only the add-deal and filter items map to events. Any other item id throws, and retry()
        // resubscribes, so an unexpected item does not end the click stream.
        it.itemClicks()
            .map {
                when (it.itemId) {
                    R.id.menuitem_add_deal -> UiEvent.AddNewDealClicked
                    R.id.menuitem_filter -> UiEvent.FilterClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var listDeals: RecyclerView by didSet {
        // Decorations are removed and the animator is cleared, because each state change redraws
        // the whole list through notifyDataSetChanged.
        it.removeItemDecorations()
        it.itemAnimator = null
        it.adapter = StickyHeaderHeterogeneousAdapter().apply {
            addDelegate(headerDelegate)
            addDelegate(emptyStageDelegate { uiEvents.accept(UiEvent.AddNewDealToStageClicked(it)) })
            addDelegate(emptyNewStageDelegate { uiEvents.accept(UiEvent.AddNewDealToNewStageClicked(it)) })
            addDelegate(moreDealsDelegate { uiEvents.accept(UiEvent.MoreDealsClicked(it)) })
            addDelegate(moreNewDealsDelegate { uiEvents.accept(UiEvent.MoreNewDealsClicked(it)) })
            addDelegate(dealDelegate { uiEvents.accept(UiEvent.DealClicked(it)) })
            addDelegate(newDealDelegate { uiEvents.accept(UiEvent.NewDealClicked(it)) })
            // Lists are compared with equalTo, so a state whose items did not change reaches
            // neither accept nor the full redraw.
            states
                .distinctUntilChanged { old, new -> old.items equalTo new.items }
                .subscribe { model ->
                    accept(model.items)
                    notifyDataSetChanged()
                }
                .addTo(disposeBag)
        }
        // The layout manager gets the same adapter instance that was just set, so sticky headers
        // follow the adapter's items.
        it.layoutManager = StickyLayoutManager(it.context, it.adapter as StickyHeaderHeterogeneousAdapter)
            .apply { elevateHeaders(true) }
        // The list is shown while loading even with no items, so it stays on screen during a
        // reload.
        states
            .map { it.items.isNotEmpty() || it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * This is the complement of the list's rule. For example, with empty items and isLoading
     * false, the list is hidden and this text is shown. With empty items and isLoading true, the
     * list and the progress group show and this text is hidden.
     */
    private var textEmptyList: View by didSet {
        states
            .map { it.items.isEmpty() && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_deals, menu)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Sends Created once per lifecycle creation so the consumer of uiEvents can start loading.
        uiEvents.accept(UiEvent.Created)
    }

    override fun onPause(owner: LifecycleOwner) {
        // The snackbar is indefinite, so it is dismissed on pause. It is not re-shown on resume
        // unless the error value changes.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Errors are compared with ==, so emitting an equal error again does not stack a second
        // snackbar.
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.error == newState.error
            }
            .subscribe {
                // A new error replaces the snackbar shown; a cleared error dismisses it
                notificationsError = if (it.error != null) {
                    notificationsError?.dismiss()
                    Snackbar
                        .make(
                            view,
                            when (it.error) {
                                is AppError -> it.error.messageError
                                else -> view.resources.getString(R.string.something_went_wrong_error)
                            },
                            Snackbar.LENGTH_INDEFINITE
                        )
                        .also { it.show() }
                } else {
                    // Reached when the error clears.
                    notificationsError?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Full render state. items feeds the adapter, stuck picks the title, isLoading drives progress
     * and visibility, and a non-null error shows the snackbar.
     */
    data class ViewModel(
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val stuck: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Each class carries the stage or deal from the row that was clicked. The objects have no
     * payload.
     */
    sealed class UiEvent {
        object Created : UiEvent()
        object BackClicked : UiEvent()
        class AddNewDealToStageClicked(val stage: DealStageEntity) : UiEvent()
        class AddNewDealToNewStageClicked(val stage: NewDealStageEntity) : UiEvent()
        class MoreDealsClicked(val stage: DealStageEntity) : UiEvent()
        class MoreNewDealsClicked(val stage: NewDealStageEntity) : UiEvent()
        class DealClicked(val deal: DealEntity) : UiEvent()
        class NewDealClicked(val deal: NewDealEntity) : UiEvent()
        object AddNewDealClicked : UiEvent()
        object FilterClicked : UiEvent()
    }
}
