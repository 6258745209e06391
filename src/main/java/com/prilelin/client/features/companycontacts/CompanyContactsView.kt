/*
 * Renders a paged contacts list from the inherited `states` stream of `ViewModel` values and turns
 * user actions into `UiEvent` values pushed to `uiEvents`. Each view field is a delegate whose
 * setter stores the view and subscribes it to `states`. `bindViews` must assign every field before
 * anything reads it, since each getter throws until its view is set. All subscriptions go to
 * `disposeBag`. Scrolling to the bottom asks for more contacts, and a progress row is added or
 * removed as `isLoadingMore` changes. Errors appear as a retry snackbar, and reminder periods are
 * picked from a bottom dialog.
 */
package com.prilelin.client.features.companycontacts

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.ContactItem
import com.prilelin.client.common.platform.recyclerview.ContactsDiffUtilCallback
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.platform.recyclerview.contactDelegate
import com.prilelin.client.common.platform.recyclerview.getProgressBarDelegate
import com.prilelin.client.common.platform.recyclerview.reminderItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * `fragmentManager` is used only to show the reminder-period dialog.
 */
class CompanyContactsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<CompanyContactsView.UiEvent, CompanyContactsView.ViewModel>() {

    /**
     * Setting the toolbar makes it the activity's support action bar and maps its navigation
     * clicks to `BackClicked`.
     */
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, toolbar: Toolbar) {
            this.value = toolbar
            activity.setSupportActionBar(toolbar)
            toolbar.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * Setting the list builds its adapter and wires item updates, the progress footer, paging on
     * scroll and visibility to `states`.
     */
    private var listContacts: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, recyclerView: RecyclerView) {
            this.value = recyclerView
            // Existing decorations are cleared so that only `ListPaddingDecoration` sets this
            // list's offsets and backgrounds.
            recyclerView.removeItemDecorations()
            recyclerView.addItemDecoration(ListPaddingDecoration)
            recyclerView.itemAnimator = null
            val adapter = HeterogeneousAdapter(ContactsDiffUtilCallback)
            // The three callbacks map a contact click, a favourite click and a stay-in-touch click
            // to events. The plain click carries only the contact id.
            adapter.addDelegate(
                contactDelegate(
                    { uiEvents.accept(UiEvent.ContactClicked(it.id)) },
                    { uiEvents.accept(UiEvent.ContactFavoriteClicked(it)) },
                    { uiEvents.accept(UiEvent.ContactStayInTouchClicked(it)) }
                )
            )
            adapter.addDelegate(getProgressBarDelegate())
            // Only states whose item list differs from the previous one reach the adapter. The
            // update is posted to the view's queue instead of being applied inside the
            // subscription.
            states
                .distinctUntilChanged { viewModel1, viewModel2 -> viewModel1.items.equalTo(viewModel2.items) }
                .subscribe { viewModel ->
                    recyclerView.post {
                        adapter.accept(viewModel.items)
                        // Borders and offsets depend on each item's neighbours, so after the list
                        // changes, decorations of rows that did not change must be recomputed too.
                        recyclerView.invalidateItemDecorations()
                    }
                }
                .addTo(disposeBag)
            // With items [A, B] and `isLoadingMore` turning true, the list becomes [A, B,
            // progress], position 2 is notified as inserted and the list scrolls to it. Otherwise
            // a trailing progress row is dropped, giving [A, B], and position 2 is notified as
            // removed.
            states
                .map { it.isLoadingMore }
                .distinctUntilChanged()
                .subscribe { isLoadingMore ->
                    when {
                        isLoadingMore && adapter.items.lastOrNull() !is ProgressBarItem -> {
                            val newItems = adapter.items + ProgressBarItem()
                            adapter.accept(newItems)
                            adapter.notifyItemInserted(adapter.items.size - 1)
                            recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
                        }
                        adapter.items.lastOrNull() is ProgressBarItem -> {
                            val newItems = adapter.items.dropLast(1)
                            adapter.accept(newItems)
                            adapter.notifyItemRemoved(adapter.items.size)
                        }
                    }
                }
                .addTo(disposeBag)

            recyclerView.adapter = adapter

            // A load-more request is sent only when scrolling comes to rest past the bottom
            // threshold while nothing is loading and not all data is loaded. `withLatestFrom`
            // emits nothing until `states` has emitted at least once.
            recyclerView.scrollStateChanges()
                .withLatestFrom(states)
                .filter { (scrollState, viewState) ->
                    !viewState.isLoading
                            && !viewState.isLoadingMore
                            && !viewState.areAllDataLoaded
                            && scrollState == RecyclerView.SCROLL_STATE_IDLE
                            && recyclerView.checkLoadingMoreBottomThreshold()
                }
                .map { UiEvent.LoadMoreContactsRequested }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            // The list shows while it has items or a first load is running. RxBinding's
            // `visibility()` sets `GONE` for false.
            states
                .map { it.items.isNotEmpty() || it.isLoading }
                .distinctUntilChanged()
                .subscribe(recyclerView.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * The empty-list text follows `isEmpty`, which is set in the state apart from `items`.
     */
    private var textEmptyList: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, view: View) {
            this.value = view
            states
                .map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(view.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * The full-screen progress view follows `isLoading`. The bottom progress row is driven by
     * `isLoadingMore` instead.
     */
    private var viewProgress: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, view: View) {
            this.value = view
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(view.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Holds the snackbar for the error now shown, so it can be dismissed when the error clears, a
     * new one arrives or the screen pauses.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // `attachToRoot` is false, so `container` only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_company_contacts, container, false)
    }

    /**
     * Each assignment runs that field's setter, which wires its subscriptions. The root view is
     * the anchor for error snackbars.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_companycontacts)
        listContacts = rootView.findViewById(R.id.recyclerview_companycontacts)
        textEmptyList = rootView.findViewById(R.id.textview_companycontacts_empty_list)
        viewProgress = rootView.findViewById(R.id.view_companycontacts_loading)
        configureNotifications(rootView)
        configureRemindTypesDialog(rootView.context)
    }

    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Only states whose `error` differs from the previous one are handled, so other state changes
     * neither re-show nor dismiss the snackbar.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { state ->
                if (state.error != null) {
                    // An `AppError` supplies its own message. Any other `Throwable` gets the
                    // generic error string.
                    val messageError = if (state.error is AppError) {
                        state.error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // The snackbar has an indefinite length, so it stays until the error changes
                    // or the screen pauses. Its retry action sends `ReloadContactsRequested`.
                    val snackbar = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.retry) { uiEvents.accept(UiEvent.ReloadContactsRequested) }
                    // A snackbar still on screen is replaced by the new error's.
                    notificationsError?.dismiss()
                    snackbar.show()
                    notificationsError = snackbar
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the reminder dialog once per bind. Its items and visibility come entirely from
     * `states`.
     */
    private fun configureRemindTypesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))
        dialog.setTitle(context.getString(R.string.stay_in_touch_reminder))
        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            reminderItemDelegate { uiEvents.accept(UiEvent.StayInTouchChanged(it, getCurrentIsoDateTime())) }
        )
        states
            .distinctUntilChanged { model1, model2 -> model1.reminderValues.equalTo(model2.reminderValues) }
            .subscribe {
                adapter.accept(it.reminderValues)
                // This adapter is built without a diff callback, and the whole dialog list is
                // redrawn after each change.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)
        dialog.setAdapter(adapter)
        states
            .map { it.reminderValuesVisible }
            .distinctUntilChanged()
            .subscribe {
                // Checking `isVisible` keeps a repeated flag from showing an open dialog twice or
                // dismissing a hidden one.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_REMIND_TYPES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // A cancel by the user is reported as `StayInTouchValuesHidden`.
        dialog.cancelListener = { uiEvents.accept(UiEvent.StayInTouchValuesHidden) }
    }

    // Neighbouring contacts are drawn as one bordered group with dividers between them.
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {

        /**
         * For contacts [C1, C2, C3]: C1 gets top padding, no bottom padding and the top-bordered
         * background. C2 gets neither padding and the sides-bordered background with a divider. C3
         * gets only bottom padding and the bottom-bordered background with a divider. A contact
         * between non-contacts is lonely, with both paddings and a fully bordered background.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view no longer in the adapter gives `NO_POSITION` (-1). `getOrNull` then returns
            // null, so it is treated as having no contact neighbours.
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // Equal to `!topItem && !bottomItem`. A lonely item gets padding on both top and
            // bottom.
            val isLonely = adapter.items.getOrNull(position - 1) !is ContactItem
                    && adapter.items.getOrNull(position + 1) !is ContactItem
            val topItem = adapter.items.getOrNull(position - 1) is ContactItem
            val bottomItem = adapter.items.getOrNull(position + 1) is ContactItem
            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (isLonely || !topItem) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (isLonely || !bottomItem) bottomPadding else 0)
            // Only contact rows get a background. Other rows, such as the progress row, keep their
            // own.
            if (adapter.items.getOrNull(position) is ContactItem) {
                view.background = ContextCompat.getDrawable(parent.context,
                    when {
                        isLonely -> R.drawable.background_rounded_full_bordered
                        !topItem -> R.drawable.background_rounded_top_bordered
                        !bottomItem -> R.drawable.background_rounded_botom_bordered_with_top_divider
                        else -> R.drawable.background_sides_bordered_with_top_divider
                    })
            }
        }
    }

    /**
     * Events sent to `uiEvents` by the toolbar, the list, the snackbar and the reminder dialog.
     */
    sealed class UiEvent {
        class ContactStayInTouchClicked(val contact: ContactEntity) : UiEvent()
        class ContactFavoriteClicked(val contact: ContactEntity) : UiEvent()
        class ContactClicked(val contactId: String) : UiEvent()
        /**
         * `date` is the ISO date-time string taken at the moment of selection.
         */
        class StayInTouchChanged(val period: RemindPeriodType, val date: String) : UiEvent()

        object LoadMoreContactsRequested : UiEvent()
        object ReloadContactsRequested : UiEvent()
        object BackClicked : UiEvent()
        object StayInTouchValuesHidden : UiEvent()
    }

    /**
     * The state rendered by this view. Each field feeds its own `distinctUntilChanged`
     * subscription.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val isEmpty: Boolean,
        val areAllDataLoaded: Boolean,
        val reminderValuesVisible: Boolean,
        val reminderValues: List<HeterogeneousAdapter.Item>,
        val error: Throwable?
    )

    private companion object {

        /**
         * The fragment tag under which the reminder dialog is shown.
         */
        const val TAG_REMIND_TYPES = "tag:remind_types"
    }
}
