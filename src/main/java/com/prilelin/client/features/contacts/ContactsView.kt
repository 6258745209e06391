/*
 * Renders the contacts screen from a stream of ViewModel states and turns user input into UiEvent
 * values pushed into uiEvents. Each view reference is a delegated property, and its setter does
 * the wiring. When bindViews or onCreateOptionsMenu assigns the view, the setter subscribes it to
 * the parts of state it shows and feeds its clicks or text into uiEvents. Reading a property
 * before it is assigned throws. All subscriptions go into disposeBag, and two bottom-sheet
 * dialogs, an error snackbar and a promotion banner are driven the same way from state.
 * ListPaddingDecoration draws adjacent contact rows as one bordered block.
 */
package com.prilelin.client.features.contacts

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
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.ContactItem
import com.prilelin.client.common.platform.recyclerview.ContactsDiffUtilCallback
import com.prilelin.client.common.platform.recyclerview.adapters.AddContactItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.contactDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.recyclerview.getProgressBarDelegate
import com.prilelin.client.common.platform.recyclerview.reminderItemDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CameraPermissionRequiredError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The activity becomes the support action bar host and is also passed as the
 * ActivityResultRegistryOwner in card-scanner clicks. fragmentManager shows both bottom dialogs.
 */
class ContactsView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val hasNavigateBack: Boolean
) : MviCoreView<ContactsView.UiEvent, ContactsView.ViewModel>(), HasMenu {

    private companion object {

        /**
         * Fragment tags used when the two bottom dialogs are shown through fragmentManager.
         */
        const val TAG_CONTACT_TYPES = "tag:contact_types"
        const val TAG_REMIND_TYPES = "tag:remind_types"

        /**
         * Non-empty queries shorter than this are neither sent as a search nor copied from state
         * into the field, so a single typed letter starts no search.
         */
        const val SEARCH_QUERY_MIN_LENGTH = 2
    }

    /**
     * One complete screen state. Each subscription below maps it to one piece of UI, and most skip
     * repeated values with distinctUntilChanged.
     */
    data class ViewModel(
        val filter: ContactsFilterEntity,
        val items: List<HeterogeneousAdapter.Item>,
        val query: String,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val isSearchVisible: Boolean,
        val isEmpty: Boolean,
        val nothingFound: Boolean,
        val contactTypesVisible: Boolean,
        val areAllDataLoaded: Boolean,
        val shareViaPromotionVisible: Boolean,

        val reminderValuesVisible: Boolean,
        val reminderValues: List<HeterogeneousAdapter.Item>,

        val error: Throwable?
    )

    /**
     * Everything the view reports upward; every event is delivered through uiEvents.
     */
    sealed class UiEvent {
        object AddNewContactClicked : UiEvent()
        object FilterClicked : UiEvent()
        object ReloadContactsRequested : UiEvent()
        object LoadMoreContactsRequested : UiEvent()
        object ShowSearchClicked : UiEvent()
        object HideSearchClicked : UiEvent()
        object ContactTypesHidden : UiEvent()

        object StayInTouchValuesHidden : UiEvent()
        object ShareViaPromotionClicked : UiEvent()
        class ContactClicked(val contactId: String) : UiEvent()
        class ContactTypeChosen(val type: ContactType) : UiEvent()
        class SearchContactsClicked(val query: String) : UiEvent()
        class ContactFavoriteClicked(val contact: ContactEntity) : UiEvent()
        class ContactStayInTouchClicked(val contact: ContactEntity) : UiEvent()
        class StayInTouchChanged(val period: RemindPeriodType, val date: String) : UiEvent()
        /**
         * Carries the registry owner so the card-scanner flow can register for an activity result.
         * In this class it is always the hosting activity.
         */
        data class CardScannerClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
    }

    /**
     * Assigning each delegated property runs its setter, which subscribes that view to state.
     * Assigning the same property again would add a second set of subscriptions alongside the
     * first.
     */
    private var toolbar by toolbarDelegate()
    private var editContactsSearch by editContactsSearchDelegate()

    /**
     * The menu items are assigned only in onCreateOptionsMenu, not in bindViews.
     */
    private var menuItemSearch by menuItemSearchDelegate()
    private var menuItemClearSearch by menuItemClearSearchDelegate()
    private var menuItemAddContact by menuItemAddContactDelegate()
    private var listContacts by listContactsDelegate()
    private var textNothingFound by textNothingFoundDelegate()
    private var textEmptyList by textEmptyListDelegate()
    private var viewShareViewPromotion by viewShareViewPromotionDelegate()
    private var textLearnNow by textLearnNowDelegate()
    private var viewProgress by viewProgressDelegate()

    /**
     * Snackbar currently shown for the latest error, or null when none is shown.
     */
    private var notificationsError: Snackbar? = null
    /**
     * Subscription built by the latest window-insets pass. It is kept so the next pass can remove
     * it before subscribing again.
     */
    private var promotionVisibilitySubscription: Disposable? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    /**
     * Assigns every view property, which triggers the wiring in each delegate setter. It then sets
     * up the error snackbar, the two dialogs and the promotion banner.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contacts)
        editContactsSearch = rootView.findViewById(R.id.edittext_contacts_search)
        listContacts = rootView.findViewById(R.id.recyclerview_contacts)
        textNothingFound = rootView.findViewById(R.id.textview_contacts_nothing_found)
        textEmptyList = rootView.findViewById(R.id.textview_contacts_empty_list)
        viewShareViewPromotion = rootView.findViewById(R.id.container_share_via_promotion)
        textLearnNow = rootView.findViewById(R.id.textview_contacts_promotion_learn_now)
        viewProgress = rootView.findViewById(R.id.view_contacts_loading)

        configureNotifications(rootView)
        configureContactTypesDialog(rootView.getContext())
        configureRemindTypesDialog(rootView.getContext())

        // Every insets pass rebuilds the promotion subscription around the newest insets. While
        // the keyboard (IME) is visible, the banner stays GONE whatever shareViaPromotionVisible
        // says.
        rootView.setOnApplyWindowInsetsListener { view, insets ->
            promotionVisibilitySubscription?.let { disposeBag.remove(it) }
            // disposeBag.remove also disposes the removed subscription, so only the subscription
            // from the most recent pass keeps running.
            promotionVisibilitySubscription = states.map { it.shareViaPromotionVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (WindowInsetsCompat.toWindowInsetsCompat(insets, view).isVisible(WindowInsetsCompat.Type.ime())) {
                        viewShareViewPromotion.visibility = View.GONE
                    } else {
                        viewShareViewPromotion.visibility = if (visible) View.VISIBLE else View.GONE
                    }
                }.addTo(disposeBag)
            // Lets the root view apply the insets in its default way and returns that result from
            // the listener.
            view.onApplyWindowInsets(insets)
        }
    }

    /**
     * Assigning the three items runs their delegates, which tie each item's visibility to
     * isSearchVisible.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contacts, menu)

        menuItemSearch = menu.findItem(R.id.menuitem_search)
        menuItemClearSearch = menu.findItem(R.id.menuitem_clear_search)
        menuItemAddContact = menu.findItem(R.id.menuitem_add_contact)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Runs on every start, so the light status bar controls are applied again each time the
        // screen comes back.
        activity.makeStatusBarControlsLight()
    }

    /**
     * The snackbar is indefinite, so it is dismissed here. The reference is also cleared.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Shows one indefinite snackbar per distinct error value. Because errors are compared with
     * equals, other state changes that carry the same error do not show it again.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe {
                val error = it.error
                // Another error that arrives while a snackbar is still shown replaces it. The else
                // branch runs when the error clears and dismisses the shown snackbar.
                if (error != null) {
                    notificationsError?.dismiss()
                    // The three permission and file-size errors map to string resources, any other
                    // AppError shows its own messageError, and anything else gets a generic text.
                    // Tapping retry sends ReloadContactsRequested.
                    notificationsError = Snackbar.make(
                        view,
                        when (error) {
                            is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                            is CameraPermissionRequiredError -> view.resources.getString(R.string.camera_permissions_required_error)
                            is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    ).also { snackbar ->
                        snackbar.setAction(R.string.retry) { uiEvents.accept(UiEvent.ReloadContactsRequested) }
                        snackbar.show()
                    }
                } else {
                    // When the error clears, the snackbar and its retry action are removed.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }.addTo(disposeBag)
    }

    /**
     * Builds the add-contact bottom sheet. The first two entries carry a ContactType, while the
     * third has a null type and stands for card scanning.
     */
    private fun configureContactTypesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        SimpleTextAdapter<AddContactItem>().also { adapter: SimpleTextAdapter<AddContactItem> ->
            adapter.acceptItems(
                listOf(
                    AddContactItem(ContactType.Person, context.getString(R.string.add_person)),
                    AddContactItem(ContactType.Company, context.getString(R.string.add_company)),
                    AddContactItem(null, context.getString(R.string.scan_business_card)),
                )
            )
            // A null type becomes CardScannerClicked with the activity as registry owner; any
            // other type becomes ContactTypeChosen.
            adapter.setItemClickListener { item -> uiEvents.accept(item.type?.let {  UiEvent.ContactTypeChosen(it) } ?: UiEvent.CardScannerClicked(activity)) }

            dialog.setAdapter(adapter)
        }

        // contactTypesVisible drives the sheet. The isVisible checks keep it from being shown
        // twice or dismissed when it is already gone.
        states.map { it.contactTypesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !dialog.isVisible -> dialog.show(fragmentManager, TAG_CONTACT_TYPES)
                    !visible && dialog.isVisible -> dialog.dismiss()
                }
            }.addTo(disposeBag)

        // A user cancel reports ContactTypesHidden so state can clear contactTypesVisible. If the
        // flag stayed true, distinctUntilChanged would suppress every later show.
        dialog.setCancelListener { uiEvents.accept(UiEvent.ContactTypesHidden) }
    }

    /**
     * Reminder-period sheet, using the same show and dismiss pattern as the contact-type sheet,
     * but with rows taken from state.reminderValues.
     */
    private fun configureRemindTypesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))
        dialog.setTitle(context.getString(R.string.stay_in_touch_reminder))

        // Each period click is sent with the current ISO date-time, taken at the moment of the
        // click.
        HeterogeneousAdapter()
            .also { adapter ->
                adapter.addDelegate(
                    reminderItemDelegate { period -> uiEvents.accept(UiEvent.StayInTouchChanged(period, getCurrentIsoDateTime())) }
                )
                // Rows are replaced only when reminderValues differs according to equalTo.
                // notifyDataSetChanged then redraws every row.
                states
                    .distinctUntilChanged { current, new -> current.reminderValues.equalTo(new.reminderValues) }
                    .subscribe { state ->
                        adapter.accept(state.reminderValues)
                        adapter.notifyDataSetChanged()
                    }.addTo(disposeBag)
            }
            .also { adapter -> dialog.setAdapter(adapter) }

        // Shown under TAG_REMIND_TYPES, with the same isVisible guards as the contact-type sheet.
        states.map { it.reminderValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !dialog.isVisible -> dialog.show(fragmentManager, TAG_REMIND_TYPES)
                    !visible && dialog.isVisible -> dialog.dismiss()
                }
            }.addTo(disposeBag)

        // Reports StayInTouchValuesHidden on cancel so reminderValuesVisible can be cleared before
        // the next show.
        dialog.setCancelListener { uiEvents.accept(UiEvent.StayInTouchValuesHidden) }
    }


    /**
     * Used for the contacts list, with paddings given to dip for each view. It zeroes the gap
     * between adjacent ContactItem rows and picks a border drawable from each row's place in its
     * group.
     */
    object ListPaddingDecoration : PaddingItemDecoration(leftPadding = 4, topPadding = 12, rightPadding = 4, bottomPadding = 12) {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Neighbours are looked up with getOrNull, so the first and last rows simply count as
            // having no neighbour on that side.
            val position = parent.getChildAdapterPosition(view)
            // The cast relies on the list using the HeterogeneousAdapter set in
            // listContactsDelegate.
            val adapter = parent.adapter as HeterogeneousAdapter

            // Contacts next to each other are drawn as one bordered group
            val hasNotNeighbours = adapter.items.getOrNull(position - 1) !is ContactItem && adapter.items.getOrNull(position + 1) !is ContactItem
            // Example with rows [progress, contact A, contact B, contact C]. A has only a bottom
            // contact neighbour, B has both, C has only a top one, and a lone contact has neither.
            val hasTopNeighbour = adapter.items.getOrNull(position - 1) is ContactItem
            val hasBottomNeighbour = adapter.items.getOrNull(position + 1) is ContactItem


            outRect.left = view.dip(leftPadding)
            // Top offset in the example: A gets 12, B and C get 0, so the group has no gaps. A
            // lone contact gets 12.
            outRect.top = when {
                hasNotNeighbours -> view.dip(topPadding)
                hasTopNeighbour -> view.dip(0)
                else -> view.dip(topPadding)
            }
            outRect.right = view.dip(rightPadding)
            // Bottom offset in the example: A and B get 0, C gets 12, and a lone contact also gets
            // 12. The same rules apply to non-contact rows, so the progress row directly above A
            // gets a bottom offset of 0.
            outRect.bottom = when {
                hasNotNeighbours -> view.dip(bottomPadding)
                hasBottomNeighbour -> view.dip(0)
                else -> view.dip(bottomPadding)
            }

            // Only contact rows get a background. In the example, A gets the top-bordered shape, B
            // the sides-bordered shape with a top divider, and C the bottom-bordered shape with a
            // top divider. A lone contact gets the full border.
            if (adapter.items.getOrNull(position) is ContactItem) {
                view.background = ContextCompat.getDrawable(
                    parent.getContext(),
                    when {
                        hasNotNeighbours -> R.drawable.background_rounded_full_bordered
                        !hasTopNeighbour -> R.drawable.background_rounded_top_bordered
                        !hasBottomNeighbour -> R.drawable.background_rounded_botom_bordered_with_top_divider
                        else -> R.drawable.background_sides_bordered_with_top_divider
                    }
                )
            }
        }
    }

    /**
     * Setting the toolbar makes it the activity's support action bar and wires the title,
     * navigation clicks, menu clicks and keyboard hiding to it.
     */
    private fun toolbarDelegate(): ReadWriteProperty<Any, Toolbar> = object : ReadWriteProperty<Any, Toolbar> {
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): Toolbar {
            // Reading before assignment fails with an IllegalStateException naming the property.
            // Every delegate below has the same guard.
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Toolbar) {
            this.value = value

            activity.setSupportActionBar(value)

            // The toolbar title is recomputed only when the filter changes.
            states
                .map { it.filter }
                .distinctUntilChanged()
                .subscribe(ContactsViewToolbarTitleUpdater(value))
                .addTo(disposeBag)

            // The navigation icon sends FilterClicked rather than navigating back.
            value.navigationClicks()
                .map { UiEvent.FilterClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Unknown menu items fail the mapping; retry keeps the click stream alive
            value.itemClicks()
                .map { item ->
                    when (item.itemId) {
                        R.id.menuitem_search -> UiEvent.ShowSearchClicked
                        R.id.menuitem_clear_search -> UiEvent.HideSearchClicked
                        R.id.menuitem_add_contact -> UiEvent.AddNewContactClicked
                        else -> throw IllegalArgumentException("Unknown menu item")
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Each time search switches to hidden, the keyboard is dismissed. Switching it to
            // visible does nothing here.
            states
                .distinctUntilChanged { current, new -> current.isSearchVisible == new.isSearchVisible }
                .filter { !it.isSearchVisible }
                .subscribe { value.hideSoftKeyboard() }
                .addTo(disposeBag)
        }
    }

    /**
     * Keeps the search field and state.query in sync in both directions. The guards stop text
     * written from state from coming back as a new search.
     */
    private fun editContactsSearchDelegate(): ReadWriteProperty<Any, EditText> = object : ReadWriteProperty<Any, EditText> {
        private var value: EditText? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): EditText {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: EditText) {
            this.value = value

            // An empty query in state clears the field.
            states
                .map { it.query }
                .distinctUntilChanged()
                .filter { it.isEmpty() }
                .subscribe { value.text = null }
                .addTo(disposeBag)

            // A query of two or more characters is written into the field only if it differs from
            // the current text, so text the user just typed is not written over itself.
            states
                .map { it.query }
                .distinctUntilChanged()
                .filter { it.length >= SEARCH_QUERY_MIN_LENGTH && it != value.text.toString() }
                .subscribe { value.setText(it) }
                .addTo(disposeBag)

            // The field's visibility follows isSearchVisible through the RxBinding visibility
            // consumer.
            states
                .map { it.isSearchVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

            // Typing trace: "a" is dropped, while "ab" and "" pass the filter. Going from "ab"
            // back to "a" adds no item, so debounce still emits "ab". After 300 ms with no new
            // passing text, the value moves to the main thread, since debounce emits on its own
            // scheduler. It is sent only if it differs from state.query, which also drops the echo
            // of setText from state.
            value.textChanges()
                .filter { it.length >= SEARCH_QUERY_MIN_LENGTH || it.isEmpty() }
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .withLatestFrom(states)
                .filter { (query, state) -> query != state.query }
                .map { (query, _) -> UiEvent.SearchContactsClicked(query) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * The search icon is shown only while the search field is hidden.
     */
    private fun menuItemSearchDelegate(): ReadWriteProperty<Any, MenuItem> = object : ReadWriteProperty<Any, MenuItem> {
        private var value: MenuItem? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): MenuItem {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: MenuItem) {
            this.value = value

            states
                .map { it.isSearchVisible }
                .distinctUntilChanged()
                .subscribe { searchVisible -> value.isVisible = !searchVisible }
                .addTo(disposeBag)
        }
    }

    /**
     * The clear-search icon follows the opposite rule: it is shown only while search is visible.
     */
    private fun menuItemClearSearchDelegate(): ReadWriteProperty<Any, MenuItem> = object : ReadWriteProperty<Any, MenuItem> {
        private var value: MenuItem? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): MenuItem {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: MenuItem) {
            this.value = value

            states
                .map { it.isSearchVisible }
                .distinctUntilChanged()
                .subscribe { searchVisible -> value.isVisible = searchVisible }
                .addTo(disposeBag)
        }
    }

    /**
     * The add-contact item hides while searching, following the same rule as the search icon.
     */
    private fun menuItemAddContactDelegate(): ReadWriteProperty<Any, MenuItem> = object : ReadWriteProperty<Any, MenuItem> {
        private var value: MenuItem? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): MenuItem {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: MenuItem) {
            this.value = value

            states
                .map { it.isSearchVisible }
                .distinctUntilChanged()
                .subscribe { searchVisible -> value.isVisible = !searchVisible }
                .addTo(disposeBag)
        }
    }

    /**
     * Sets up the contacts list: decoration, adapter with contact and progress rows, the paging
     * trigger and list visibility.
     */
    private fun listContactsDelegate(): ReadWriteProperty<Any, RecyclerView> = object : ReadWriteProperty<Any, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): RecyclerView {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: RecyclerView) {
            this.value = value

            value.removeItemDecorations()
            value.addItemDecoration(ListPaddingDecoration)
            // With no item animator, list updates are applied without change animations.
            value.itemAnimator = null

            // Configure adapter
            value.adapter = HeterogeneousAdapter(ContactsDiffUtilCallback).also { adapter ->
                adapter.addDelegate(
                    contactDelegate(
                        ContactsListContactClicked(this@ContactsView),
                        ContactsListFavoriteClicked(this@ContactsView),
                        ContactsListStayInTouchClicked(this@ContactsView)
                    )
                )
                // Besides contact rows, the list can hold a progress row, and the decoration never
                // changes that row's background.
                adapter.addDelegate(getProgressBarDelegate())

                // Items are pushed only when the list differs by equals. Decorations are
                // invalidated afterwards because offsets and backgrounds depend on each row's
                // neighbours, which shift when rows are inserted or removed.
                states
                    .distinctUntilChanged { current, new -> current.items == new.items }
                    .subscribe { state ->
                        adapter.accept(state.items)
                        value.invalidateItemDecorations()
                    }
                    .addTo(disposeBag)

                // A filter change scrolls the list back to the top; this is skipped while the
                // adapter is empty.
                states
                    .map { it.filter }
                    .distinctUntilChanged()
                    .subscribe { if (adapter.itemCount > 0) value.scrollToPosition(0) }
                    .addTo(disposeBag)
            }

            // On any scroll-state change, LoadMoreContactsRequested is sent only if the list
            // cannot scroll further down, no page is loading and not all data are loaded. For
            // example, reaching the bottom while isLoadingMore is true sends nothing.
            value.scrollStateChanges()
                .withLatestFrom(states)
                .filter { (_, state) -> !value.canScrollVertically(1) && !state.isLoadingMore && !state.areAllDataLoaded }
                .map { UiEvent.LoadMoreContactsRequested }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // The list is visible only when it is neither empty nor showing a nothing-found
            // result.
            states
                .map { !it.isEmpty && !it.nothingFound }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

        }
    }

    /**
     * Shown exactly while nothingFound is true.
     */
    private fun textNothingFoundDelegate(): ReadWriteProperty<Any, View> = object : ReadWriteProperty<Any, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): View {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: View) {
            this.value = value

            states
                .map { it.nothingFound }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Shown while isEmpty is true, which is also when the list itself is hidden.
     */
    private fun textEmptyListDelegate(): ReadWriteProperty<Any, View> = object : ReadWriteProperty<Any, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): View {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: View) {
            this.value = value

            states
                .map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Banner clicks report ShareViaPromotionClicked. The banner's visibility is set by the insets
     * subscription in bindViews, not here.
     */
    private fun viewShareViewPromotionDelegate(): ReadWriteProperty<Any, View> = object : ReadWriteProperty<Any, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): View {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: View) {
            this.value = value

            value.clicks()
                .map { UiEvent.ShareViaPromotionClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * The learn-now text sends the same event as a click on the banner itself.
     */
    private fun textLearnNowDelegate(): ReadWriteProperty<Any, TextView> = object : ReadWriteProperty<Any, TextView> {
        private var value: TextView? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): TextView {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: TextView) {
            this.value = value

            value.clicks()
                .map { UiEvent.ShareViaPromotionClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * This progress view follows isLoading only; isLoadingMore does not affect it.
     */
    private fun viewProgressDelegate(): ReadWriteProperty<Any, View> = object : ReadWriteProperty<Any, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): View {
            return value ?: error("Property ${property.name} should be initialized before get.")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: View) {
            this.value = value

            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
}
