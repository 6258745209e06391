/*
 * Shows a settings screen where the user drags navigation items between a main-tabs section and a
 * more-menu section, written as an MVI view that turns widget input into UiEvent values and draws
 * each ViewModel state. bindViews assigns the widgets, and each didSet block then subscribes to
 * states or to widget clicks and adds the subscription to disposeBag. A drag builds a reordered
 * copy of the flat header-and-feature list, works out each feature's section from the header above
 * it, and emits the two lists. The adapter only changes when a later state carries different
 * items. Errors in the state show a snackbar that stays until the error clears or the screen
 * pauses.
 */
package com.prilelin.client.features.editmorefeatures

import android.content.getNavigationItemIcon
import android.content.getNavigationItemTitle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.MaxMainTabCountError
import com.prilelin.client.domain.errors.MinMainTabCountError
import io.reactivex.rxkotlin.addTo
import java.util.Collections
import kotlinx.collections.equalTo

class EditMoreFeaturesView(
    activity: AppCompatActivity
) : MviCoreView<EditMoreFeaturesView.UiEvent, EditMoreFeaturesView.ViewModel>(), HasMenu {

    /**
     * Menu item ids other than save throw, and retry resubscribes, so the click stream into
     * uiEvents does not end on an unknown id.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks().map { UiEvent.BackClicked }.subscribe(uiEvents).addTo(disposeBag)
        it.itemClicks().map {
            when (it.itemId) {
                R.id.menuitem_save_settings -> UiEvent.SaveClicked
                else -> throw IllegalArgumentException()
            }
        }.retry().subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * Existing decorations are removed before the divider is added, so assigning the view again
     * does not stack dividers.
     */
    private var listFeatures by didSet<RecyclerView> { recyclerView ->
        recyclerView.removeItemDecorations()
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(LineDividerItemDecoration(0))
        val adapter = StickyHeaderHeterogeneousAdapter()

        // Example: [Header(Main), A, B, Header(More), C]; dragging B onto the More header gives
        // [Header(Main), A, Header(More), B, C], so mainItems is [A] and otherItems is [B, C].
        ItemTouchHelper(DragAndDropItemTouchCallback { items ->
            var featureType = FeatureItemType.More // type of the current header section

            val updatedItems = items.map {
                when (it) {
                    is HeaderItem -> {
                        featureType = it.type
                        it
                    }
                    else -> (it as FeatureItem).copy(type = featureType)
                }
            }.filterIsInstance<FeatureItem>()

            val mainItems = updatedItems.filter { it.type == FeatureItemType.Main }.map { it.item }
            val otherItems = updatedItems.filter { it.type == FeatureItemType.More }.map { it.item }

            // Only an event is sent here; the list on screen changes when a new state reaches the
            // subscription that feeds the adapter.
            uiEvents.accept(UiEvent.NavigationItemsUpdated(mainItems, otherItems))
        }).attachToRecyclerView(recyclerView)

        adapter.addDelegate(
            adapterDelegate<FeatureItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_feature_settings) {
                val featureIcon = findViewById<ImageView>(R.id.imageview_itemfeaturesettings_start_icon)
                val featureName = findViewById<TextView>(R.id.textview_itemfeaturesettings_label)

                // Each feature row shows the title and icon for its navigation item.
                bind {
                    featureName.text = context.getNavigationItemTitle(item.item)
                    featureIcon.setImageDrawable(context.getNavigationItemIcon(item.item))
                }
            }
        )

        adapter.addDelegate(
            adapterDelegate<HeaderItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_feature_settings_header) {
                val headerTextView = findViewById<TextView>(R.id.textview_itemfeaturesettings_label)

                bind {
                    // The header label comes from its section type, so the two sections have fixed
                    // titles.
                    headerTextView.text = context.getString(
                        when (item.type) {
                            FeatureItemType.More -> R.string.more_menu
                            FeatureItemType.Main -> R.string.main_tabs
                        }
                    )
                }
            }
        )

        // The adapter gets a new list only when equalTo reports that the items differ from the
        // previous state.
        states.distinctUntilChanged { oldModel, newModel -> oldModel.items.equalTo(newModel.items) }
            .subscribe { adapter.accept(it.items) }
            .addTo(disposeBag)

        // The adapter is attached after both delegates are registered, so every item type has a
        // delegate on the first bind.
        recyclerView.adapter = adapter
    }

    private var groupProgress by didSet<Group> {
        // The loading group's visibility follows isLoading and is updated only when that flag
        // changes.
        states.map { it.isLoading }.distinctUntilChanged().subscribe(it.visibility()).addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_edit_more_features, container, false)
    }

    override fun bindViews(rootView: View) {
        // Each assignment runs its didSet block, so the toolbar, list and progress subscriptions
        // all start here.
        toolbar = rootView.findViewById(R.id.toolbar_editmorefeatures)
        listFeatures = rootView.findViewById(R.id.recyclerview_editmorefeatures_list)
        groupProgress = rootView.findViewById(R.id.group_editmorefeatures_loading)

        configureNotifications(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_edit_more_features, menu)
    }

    /**
     * Holds the snackbar that is on screen, so a new error or a pause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The error stream skips errors equal to the last one, so after this dismissal the same error
     * does not show again until it changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { curModel, newModel -> curModel.error == newModel.error }
            .subscribe {
                // show a snackbar for a new error, in place of one already shown, otherwise dismiss it
                when {
                    it.error != null -> {
                        // AppError has its own message, the two tab-count errors map to fixed
                        // strings, and any other error gets a generic message.
                        val messageError = when (it.error) {
                            is AppError -> it.error.messageError
                            is MinMainTabCountError -> view.resources.getString(R.string.min_main_tab_count)
                            is MaxMainTabCountError -> view.resources.getString(R.string.max_main_tab_count)
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }

                        // The previous snackbar is dismissed before it is replaced, so at most one
                        // error is shown.
                        notificationsError?.dismiss()
                        notificationsError = Snackbar.make(
                            view,
                            messageError,
                            Snackbar.LENGTH_INDEFINITE
                        ).also { it.show() }
                    }
                    else -> {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Items can be dragged in all four directions; swipe directions are 0, so swiping is off.
     */
    private class DragAndDropItemTouchCallback(
        private val onItemMoved: (List<StickyHeaderHeterogeneousAdapter.Item>) -> Unit
    ) : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
        0
    ) {
        override fun isLongPressDragEnabled(): Boolean = true

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // A target at position 0 is never swapped, so nothing can move above the first entry;
            // true is still returned either way.
            if (target.absoluteAdapterPosition != 0) {
                val adapter = recyclerView.adapter as StickyHeaderHeterogeneousAdapter
                val items = adapter.items.orEmpty().toMutableList()
                // The swap changes a copy, and the adapter's own list stays as it was.
                Collections.swap(items, viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)

                onItemMoved(items)
            }

            return true
        }

        /**
         * Headers get no movement flags, so they cannot be dragged, but they can still be the
         * target of a swap.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val adapter = recyclerView.adapter as StickyHeaderHeterogeneousAdapter
            val item = adapter.items?.getOrNull(viewHolder.absoluteAdapterPosition)
            return when (item) {
                is HeaderItem -> 0
                else -> super.getMovementFlags(recyclerView, viewHolder)
            }
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // A dragged row is drawn slightly transparent; clearView resets it to fully
                // opaque.
                viewHolder?.itemView?.alpha = .9f
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            viewHolder.itemView.alpha = 1f
        }

        /**
         * Left empty because swipe is disabled in the constructor.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }
    }

    /**
     * Events sent from the view to the screen's logic.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()

        data object SaveClicked : UiEvent()

        data class NavigationItemsUpdated(
            val mainItems: List<NimbleNavigationItem>,
            val otherItems: List<NimbleNavigationItem>
        ) : UiEvent()
    }

    /**
     * items is the flat display list of headers and features in order; a null error means no
     * snackbar is shown.
     */
    data class ViewModel(
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    data class HeaderItem(
        override val id: String,
        val type: FeatureItemType
    ) : StickyHeaderHeterogeneousAdapter.Item

    /**
     * type is filled in from the nearest header above the item each time a drag changes the order.
     */
    data class FeatureItem(
        override val id: String,
        val item: NimbleNavigationItem,
        var type: FeatureItemType
    ) : StickyHeaderHeterogeneousAdapter.Item
}
