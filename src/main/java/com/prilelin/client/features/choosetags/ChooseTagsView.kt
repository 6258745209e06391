/*
 * Renders a tag-picking screen from a stream of ViewModel states and turns user input into UiEvent
 * values. bindViews looks up each widget and assigns it to a delegated property. Each property's
 * block then subscribes that widget to the shared states stream, or pushes events into uiEvents,
 * and adds every subscription to disposeBag. Search text is debounced before it becomes a
 * SearchClicked event, while state queries are written back into the field. Errors appear as an
 * indefinite snackbar that onPause and later states can dismiss.
 */
package com.prilelin.client.features.choosetags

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
import android.widget.ProgressBar
import android.widget.TextView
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
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiPredicate
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo
import java.util.concurrent.TimeUnit
import com.prilelin.client.common.platform.didSet

/**
 * uiEvents, states and disposeBag are not declared here; every block below relies on them through
 * MviCoreView.
 */
class ChooseTagsView(activity: AppCompatActivity) :
        MviCoreView<ChooseTagsView.UiEvent, ChooseTagsView.ViewModel>(), HasMenu {

    /**
     * Every event is pushed into uiEvents, either by Rx bindings or by click listeners inside the
     * adapter delegates.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class SearchClicked(val query: String) : UiEvent()
        object DoneClicked : UiEvent()
        class ChooseTagClicked(val tag: TagEntity) : UiEvent()
        class RemoveTagClicked(val tag: TagEntity) : UiEvent()
    }

    /**
     * Each field drives one widget's content or visibility; isEmpty and isSearching are read as
     * given and not derived from items here.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val suggestions: List<HeterogeneousAdapter.Item>,
            val query: String,
            val isLoading: Boolean,
            val isSearching: Boolean,
            val isEmpty: Boolean,
            val error: Throwable?
    )

    /**
     * Kept so the indefinite snackbar can be dismissed or replaced later, since it never hides by
     * itself.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_choose_tags, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_choosetags)
        editSearch = rootView.findViewById(R.id.edittext_choosetags_search)
        buttonAddTag = rootView.findViewById(R.id.button_choosetags_add_tag)
        viewSuggestionsBackground = rootView.findViewById(R.id.view_choosetags_suggestions_background)
        listSuggestions = rootView.findViewById(R.id.recyclerview_choosetags_suggestions)
        listTags = rootView.findViewById(R.id.recyclerview_choosetags)
        textEmptyList = rootView.findViewById(R.id.textview_choosetags_empty_list)
        progressSearching = rootView.findViewById(R.id.progressbar_choosetags_searching)
        groupProgress = rootView.findViewById(R.id.group_choosetags_loading)
        // Called last, after every view property has been assigned and wired.
        configureNotifications(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
            inflater.inflate(R.menu.menu_choose_tags, menu)

    /**
     * Because configureNotifications skips states whose error equals the previous one, a snackbar
     * dismissed here is not shown again until the error value changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * The block runs with the toolbar as receiver, making it the action bar so the inflated menu
     * and navigation clicks reach it.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        navigationClicks().map { UiEvent.BackClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Any menu item other than save throws; retry() resubscribes after the error, so the
        // unknown click is dropped without ending the stream.
        itemClicks().map {
            when {
                it.itemId == R.id.menuitem_save -> UiEvent.DoneClicked
                else -> throw IllegalArgumentException()
            }
        }.retry().subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * The listeners read editSearch, so it must already be assigned; bindViews assigns it one line
     * earlier.
     */
    private var buttonAddTag: View by didSet {
        // Builds a TagEntity from the raw search text, setting only tagName.
        clicks()
                .map { UiEvent.ChooseTagClicked(TagEntity(tagName = editSearch.text.toString())) }
                .subscribe(uiEvents).addTo(disposeBag)
        // The button is enabled only while the field holds at least one character.
        editSearch.textChanges()
                .map { it.toString().isNotEmpty() }
                .distinctUntilChanged()
                .subscribe { enabled -> isEnabled = enabled }
                .addTo(disposeBag)
    }

    /**
     * Focuses the field and opens the keyboard as soon as the view is bound.
     */
    private var editSearch: EditText by didSet {
        requestFocus()
        showSoftKeyboard()
        // Typing "ab" quickly sends one event, once 300 ms pass with no change. observeOn brings
        // the debounced value back to the main thread before it is compared with the latest state.
        // withLatestFrom sends nothing until states has emitted. The filter drops text equal to
        // the state's query, so text written back by the stream below does not trigger a second
        // search.
        textChanges()
                .debounce(SEARCH_INPUT_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .withLatestFrom(states)
                .filter { (query, state) -> query != state.query }
                .map { (query, _) -> UiEvent.SearchClicked(query) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        // Copies a changed state query into the field, but skips setText when the text already
        // matches, which would otherwise trigger another text change.
        states
                .map { state -> state.query }
                .distinctUntilChanged()
                .filter { query -> query != text.toString() }
                .subscribe(this::setText)
                .addTo(disposeBag)
    }

    /**
     * Uses rxbinding's visibility(), which hides the view as GONE when false, so the backdrop
     * shows only while suggestions exist.
     */
    private var viewSuggestionsBackground: View by didSet {
        states
                .map { it.suggestions.isNotEmpty() }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    /**
     * Item animations are turned off so swapped suggestion lists redraw at once.
     */
    private var listSuggestions: RecyclerView by didSet {
        itemAnimator = null
        val adapterSearchSuggestions = HeterogeneousAdapter()
        adapterSearchSuggestions.addDelegate(adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_suggested_tag) {
            // Tapping a suggestion chooses it, sending the same event as the add button.
            itemView.setOnClickListener { uiEvents.accept(UiEvent.ChooseTagClicked(item.tag)) }
            val textViewName = findViewById<TextView>(R.id.textview_itemsuggestedtag_name)
            bind { textViewName.text = item.tag.tagName }
        })

        // Passes the list to the adapter only when it is not equalTo the previous state's
        // suggestions.
        states
                .distinctUntilChanged(BiPredicate { state, prevState -> state.suggestions equalTo prevState.suggestions })
                .subscribe { adapterSearchSuggestions.accept(it.suggestions) }
                .addTo(disposeBag)

        adapter = adapterSearchSuggestions

        states.map { it.suggestions.isNotEmpty() }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    /**
     * Existing decorations are removed first so the padding decoration is never added twice.
     */
    private var listTags: RecyclerView by didSet {
        removeItemDecorations()
        addItemDecoration(ListPaddingDecoration)
        itemAnimator = null

        val adapterTags = HeterogeneousAdapter()
        adapterTags.addDelegate(adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_choose_tag) {
            // Tapping a chosen tag asks for its removal.
            itemView.setOnClickListener { uiEvents.accept(UiEvent.RemoveTagClicked(item.tag)) }
            val textViewName = findViewById<TextView>(R.id.textview_itemchoosetag_name)
            bind { textViewName.text = item.tag.tagName }
        })

        states
                .distinctUntilChanged(BiPredicate { state, prevState -> state.items equalTo prevState.items })
                .subscribe { adapterTags.accept(it.items) }
                .addTo(disposeBag)

        adapter = adapterTags

        // The list stays visible while loading even when it is empty.
        states.map { it.items.isNotEmpty() || it.isLoading }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    private var textEmptyList: View by didSet {
        states.map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    private var progressSearching: ProgressBar by didSet {
        states
                .map { it.isSearching }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    private var groupProgress: Group by didSet {
        states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    /**
     * Compares errors with ==, so a new error object of equal value does not rebuild the snackbar.
     */
    private fun configureNotifications(view: View) {
        states.distinctUntilChanged(BiPredicate { state, prevState -> state.error == prevState.error })
                .subscribe { state ->
                    val error = state.error

                    // A snackbar is built for a non-null error while the view is on screen,
                    // replacing one still showing. Every other case, including a cleared error,
                    // dismisses the current one.
                    if (error != null && view.isShown) {
                        // ValidationError is tested first, so it gets the fixed validation string
                        // even if it would also match AppError.
                        val message = when (error) {
                            is ValidationError -> view.resources.getString(R.string.validation_error)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }
                        notificationsError?.dismiss()
                        notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                        notificationsError?.show()
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }.addTo(disposeBag)
    }

    // Consecutive tag items are drawn as one bordered group with dividers between them
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {
        /**
         * Takes the items from the adapter, so the cast requires the list to use a
         * HeterogeneousAdapter. For three tag items A, B and C: A has no tag above it, so it gets
         * top padding and a top-bordered background. B has tags on both sides, so it gets zero
         * vertical padding and sides with a divider. C gets bottom padding and a bottom-bordered
         * background with a divider. A lone tag gets both paddings and a fully bordered
         * background.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            val helpAdapter = parent.adapter as HeterogeneousAdapter
            // This is true exactly when neither neighbour is a tag, which also makes both flags
            // below false.
            val isTopSingleItem =
                    helpAdapter.items.getOrNull(itemPosition - 1) !is TagItem && helpAdapter.items.getOrNull(itemPosition + 1) !is TagItem
            val hasTopDecorator = helpAdapter.items.getOrNull(itemPosition - 1) is TagItem
            val hasBottomDecorator = helpAdapter.items.getOrNull(itemPosition + 1) is TagItem

            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (isTopSingleItem || !hasTopDecorator) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (isTopSingleItem || !hasBottomDecorator) bottomPadding else 0)

            // The branch order matters: a lone item must be matched before the single top or
            // bottom edge cases.
            view.background = ContextCompat.getDrawable(parent.context, when {
                isTopSingleItem -> R.drawable.background_rounded_full_bordered
                !hasTopDecorator -> R.drawable.background_rounded_top_bordered
                !hasBottomDecorator -> R.drawable.background_rounded_botom_bordered_with_top_divider
                else -> R.drawable.background_sides_bordered_with_top_divider
            })
        }
    }

    /**
     * Wraps a TagEntity for both adapters; the decoration's type checks treat only this class as
     * part of a group.
     */
    class TagItem(val tag: TagEntity) : HeterogeneousAdapter.Item

    private companion object {
        /**
         * The debounce delay for search input, in milliseconds.
         */
        const val SEARCH_INPUT_DELAY = 300L
    }
}
