/*
 * Renders a contact-picking screen in an MVI style: each emitted ViewModel state drives a search
 * field, a suggestions list, a contacts list, an empty-list label, a progress group and an error
 * snackbar, while user input goes back out as UiEvent values on uiEvents. Every view property uses
 * a delegate whose setter stores the view and immediately subscribes it to states, so assigning
 * the views in bindViews is what wires the screen. Every subscription goes into disposeBag. Typed
 * text travels as debounced SearchClicked events, and the query held in state is written back into
 * the field.
 */
package com.prilelin.client.features.choosecontacts

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.hideSoftKeyboard
import android.view.showSoftKeyboard
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ContactAlreadyAddedError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

import java.util.concurrent.TimeUnit

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The query length decides which panel shows. With query "" the contacts list (if items exist) or
 * the empty label shows. With "a" (length 1 < 2) only the suggestions background shows. With "ab"
 * the suggestions list shows if suggestions is non-empty.
 */
class ChooseContactsView(activity: AppCompatActivity) :
    MviCoreView<ChooseContactsView.UiEvent, ChooseContactsView.ViewModel>(),
    HasMenu {

    private companion object {
        const val AVATAR_CORNER_RADIUS = 8

        /**
         * A query this long or longer shows the suggestions list instead of its background, and
         * anything shorter does the reverse.
         */
        const val SEARCH_QUERY_MIN_LENGTH = 2
        /**
         * Debounce window in milliseconds; only the text that stays unchanged this long becomes a
         * SearchClicked event.
         */
        const val SEARCH_INPUT_DELAY = 300L
    }

    private var toolbar by ToolbarDelegate(activity, this)
    /**
     * Reading any of these delegated views before bindViews assigns it throws
     * IllegalArgumentException from requireNotNull. Each assignment adds fresh subscriptions, so
     * assigning the same property twice leaves both sets alive in disposeBag.
     */
    var editSearch: EditText by object : ReadWriteProperty<Any?, EditText> {
        private var value: EditText? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): EditText {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: EditText) {
            this.value = value
            // Focus and the soft keyboard come up as soon as the field is bound, so typing can
            // start on entry.
            value.requestFocus()
            value.showSoftKeyboard()
            // debounce emits on a background scheduler, which is why observeOn moves back to the
            // main thread before state is read. withLatestFrom pairs the text with the newest
            // state, so nothing is sent before states has emitted once, and text typed while
            // loading is dropped rather than queued.
            value.textChanges()
                .filter { it.isNotEmpty() || it.isBlank() }
                .debounce(SEARCH_INPUT_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .withLatestFrom(states)
                .filter { (_, state) -> !state.isLoading }
                .map { (text, _) -> UiEvent.SearchClicked(text) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Writes the state's query into the field only when it differs from the current text.
            // setText fires textChanges, so without this check every state would echo back as a
            // new SearchClicked and reset the cursor.
            states
                .map { it.query }
                .distinctUntilChanged()
                .filter { it != value.text.toString() }
                .subscribe { value.setText(it) }
                .addTo(disposeBag)
        }
    }
        private set
    private var viewSuggestionsBackground: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value
            // Shown while the query is shorter than SEARCH_QUERY_MIN_LENGTH. It is the exact
            // complement of the query-length half of the suggestions list's rule.
            states
                .map { it.query.length < SEARCH_QUERY_MIN_LENGTH }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
    private var listSuggestions: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value
            // Animations are off, so whole-list replacements on each state apply without
            // transition effects.
            value.itemAnimator = null
            // One adapter holds two row kinds: suggested contacts and the single
            // AddWithoutContactItem row. Each delegate gets this view so its rows can emit
            // UiEvents.
            val adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<SuggestionItem, HeterogeneousAdapter.Item>(
                        R.layout.item_suggested_contact, SuggestionItemMatcher(), SuggestionItemInflater,
                        SuggestionDelegateBinder(this@ChooseContactsView)
                    )
                )
                addDelegate(
                    adapterDelegate<AddWithoutContactItem, HeterogeneousAdapter.Item>(
                        R.layout.item_add_without_contact, AddWithoutContactItemMatcher(), AddWithoutContactItemInflater,
                        AddWithoutContactDelegateBinder(this@ChooseContactsView)
                    )
                )
            }
            // The adapter list is replaced only when the suggestions list changes by equals. Other
            // state changes, such as the loading flag, leave the rows untouched.
            states
                .distinctUntilChanged { old, new -> old.suggestions == new.suggestions }
                .subscribe { adapter.items = it.suggestions }
                .addTo(disposeBag)
            value.adapter = adapter
            // Example: suggestions of size 3 with query "j" stays hidden (length 1). The same
            // suggestions with query "jo" become visible.
            states
                .map { it.suggestions.isNotEmpty() && it.query.length >= SEARCH_QUERY_MIN_LENGTH }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
    private var listContacts: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value
            // Existing decorations are cleared before adding ListPaddingDecoration, so rebinding
            // the list does not stack padding twice.
            value.removeItemDecorations()
            value.addItemDecoration(ListPaddingDecoration)
            value.itemAnimator = null
            val adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<ChooseContactItem, HeterogeneousAdapter.Item>(
                        R.layout.item_choose_contact, ContactItemPredicate(), ContactItemInflater,
                        ContactDelegateBinder(this@ChooseContactsView)
                    )
                )
            }
            states
                .distinctUntilChanged { old, new -> old.items == new.items }
                .subscribe { state ->
                    adapter.items = state.items
                    // ListPaddingDecoration chooses offsets and backgrounds from each row's
                    // neighbours. Cached offsets would go stale after insertions or removals, so
                    // every list change forces them to be computed again.
                    value.invalidateItemDecorations()
                }
                .addTo(disposeBag)
            value.adapter = adapter
            // The contacts list is hidden whenever any query text exists, even a single character.
            states
                .map { it.items.isNotEmpty() && it.query.isEmpty() }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
    private var textEmptyList: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value
            // Shown only when there is nothing to list, no query, and no load running, so an empty
            // result mid-load does not flash the label.
            states
                .map { it.items.isEmpty() && it.query.isEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
    private var groupProgress: Group by object : ReadWriteProperty<Any?, Group> {
        private var value: Group? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Group {
            return requireNotNull(value) {
                "Property ${property.name} should be initialized before get."
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
            this.value = value
            // The progress group follows isLoading directly; as a Group it toggles all the views
            // it references together.
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
    /**
     * The snackbar currently on screen, or null. It is kept so it can be dismissed when the error
     * clears, is replaced, or the screen pauses.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_choose_contacts, container, false)
    }

    override fun bindViews(rootView: View) {
        // Assignment order matters only in that each delegate setter subscribes at that moment;
        // the error snackbar subscription is set up last.
        toolbar = rootView.findViewById(R.id.toolbar_choosecontacts)
        editSearch = rootView.findViewById(R.id.edittext_choosecontacts_search)
        viewSuggestionsBackground =
            rootView.findViewById(R.id.view_choosecontacts_suggestions_background)
        listSuggestions = rootView.findViewById(R.id.recyclerview_choosecontacts_suggestions)
        listContacts = rootView.findViewById(R.id.recyclerview_choosecontacts)
        textEmptyList = rootView.findViewById(R.id.textview_choosecontacts_empty_list)
        groupProgress = rootView.findViewById(R.id.group_choosecontacts_loading)
        configureNotifications(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_choose_contacts, menu)
    }

    /**
     * Dismissing here means that after resume the old error is not shown again. The error
     * subscription reacts only when the error value changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Comparing only error means a state that changes other fields but keeps the same error
        // does not re-show or flicker the snackbar.
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe {
                // A new error that arrives while a snackbar is visible replaces the old one.
                if (it.error == null || !view.isShown) {
                    notificationsError?.dismiss()
                    notificationsError = null
                } else {
                    // A when takes the first matching branch, so the two specific error types are
                    // checked before the general AppError case. Any other Throwable falls back to
                    // a generic message.
                    val error = when (it.error) {
                        is MaxItemCountSelectedError -> view.resources.getString(
                            R.string.please_provide_not_more_contacts_error, it.maxContactCount
                        )
                        is ContactAlreadyAddedError -> view.resources
                            .getString(R.string.contact_already_added_error)
                        is AppError -> it.error.messageError
                        else -> view.resources
                            .getString(R.string.something_went_wrong_error)
                    }
                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE keeps the message up until it is dismissed by a null
                    // error, a new error, or onPause.
                    notificationsError = Snackbar.make(view, error, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Marker row for adding without an existing contact; as a data object it compares equal to
     * itself, which keeps suggestion list comparisons stable.
     */
    data object AddWithoutContactItem : HeterogeneousAdapter.Item

    // Consecutive contact items are drawn as one bordered block
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {
        /**
         * Example for items [other, C, C, C, other]. The first C has a non-contact before it, so
         * it gets top padding and a top-rounded background. The middle C has contacts on both
         * sides, so it gets zero vertical padding and side borders. The last C gets bottom padding
         * and a bottom-rounded background. A lone C gets full rounding.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // getOrNull returns null outside the list, so the first and last rows count as having
            // no contact neighbour on that side.
            val isFullRounded = adapter.items.getOrNull(position - 1) !is ChooseContactItem
                && adapter.items.getOrNull(position + 1) !is ChooseContactItem
            val isStartRounded = adapter.items.getOrNull(position - 1) !is ChooseContactItem
            val isEndRounded = adapter.items.getOrNull(position + 1) !is ChooseContactItem

            // Horizontal padding is always applied; only the vertical padding depends on where the
            // row sits in its run.
            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (isFullRounded || isStartRounded) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (isFullRounded || isEndRounded) bottomPadding else 0)

            // The background is assigned here as well as the offsets, so a row's border shape
            // always matches the padding it just received.
            view.background = ContextCompat.getDrawable(
                parent.context,
                when {
                    isFullRounded -> R.drawable.background_rounded_full_bordered
                    isStartRounded -> R.drawable.background_rounded_top_bordered
                    isEndRounded -> R.drawable.background_rounded_botom_bordered_with_top_divider
                    else -> R.drawable.background_sides_bordered_with_top_divider
                }
            )
        }
    }

    data class SuggestionItem(
        val contact: RelatedContactEntity,
        val requiredEmail: Boolean
    ) : HeterogeneousAdapter.Item

    data class ChooseContactItem(
        val contact: RelatedContactEntity,
        val isEnabled: Boolean
    ) : HeterogeneousAdapter.Item

    /**
     * The full screen state emitted on states. items feeds the contacts list, suggestions the
     * suggestion list, and query both the search field and panel visibility. maxContactCount fills
     * the too-many-contacts message, and error selects the snackbar text.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val suggestions: List<HeterogeneousAdapter.Item>,
        val query: String,
        val isLoading: Boolean,
        val maxContactCount: Int,
        val addWithContactAvailable: Boolean,
        val error: Throwable?
    )

    /**
     * Events sent to uiEvents. SearchClicked comes from the debounced search field; the list
     * delegates receive this view and can emit the click events.
     */
    sealed class UiEvent {
        object DoneClicked : UiEvent()
        object BackClicked : UiEvent()
        class ContactClicked(val contact: RelatedContactEntity) : UiEvent()
        class SuggestionClicked(val contact: RelatedContactEntity) : UiEvent()
        class AddWithoutClicked(val name: String) : UiEvent()
        class SearchClicked(val query: String) : UiEvent()
    }
}
