/*
 * Builds the add/edit tags screen from a layout and links it to an MVI stream pair: user actions
 * become UiEvent values pushed into uiEvents, and each ViewModel from states is drawn onto
 * visibility, input text, two lists and an error snackbar. Each widget field uses didSet, so
 * assigning it in bindViews runs a setup block that subscribes to Rx streams and adds each
 * subscription to disposeBag. bindViews must assign editTagName before buttonAddTag, because the
 * button's setup reads the input field. notificationsError holds the one snackbar on screen;
 * configureNotifications and onPause replace or dismiss it.
 */
package com.prilelin.client.features.addedittags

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
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

class AddEditTagsView(private val activity: AppCompatActivity)
    : MviCoreView<AddEditTagsView.UiEvent, AddEditTagsView.ViewModel>(), HasMenu {

  /**
   * SearchClicked is sent from debounced typing in the input field, not from a button.
   */
  sealed class UiEvent {
    object BackClicked : UiEvent()
    object SaveClicked : UiEvent()
    class SearchClicked(val query: String) : UiEvent()
    class AddTagClicked(val tag: String) : UiEvent()
    class DeleteTagClicked(val tag: TagEntity) : UiEvent()
  }

  /**
   * items feed the tag list and the empty text, suggestions feed the suggestion list and its
   * background, and query is compared with the input text so searches and text updates don't echo
   * each other.
   */
  data class ViewModel(
      val items: List<HeterogeneousAdapter.Item>,
      val suggestions: List<HeterogeneousAdapter.Item>,
      val query: String,
      val isLoading: Boolean,
      val error: Throwable?
  )

  /**
   * At most one snackbar is kept; the old one is always dismissed before it is replaced or
   * cleared.
   */
  private var notificationsError: Snackbar? = null

  private var toolbar: Toolbar by didSet<Toolbar> {
    activity.setSupportActionBar(this)

    navigationClicks()
        .map { UiEvent.BackClicked }
        .subscribe(uiEvents)
        .addTo(disposeBag)

    // Any menu id other than save throws inside map; retry() resubscribes, so the error never
    // reaches uiEvents and later save clicks still arrive.
    itemClicks()
        .map {
          when (it.itemId) {
            R.id.menuitem_save -> UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
          }
        }
        .retry()
        .subscribe(uiEvents)
        .addTo(disposeBag)
  }

  /**
   * This block reads editTagName, whose getter throws IllegalStateException if the field is not
   * assigned yet.
   */
  private var buttonAddTag: View by didSet<View> {
    clicks()
        .map {
          // Clearing the field fires textChanges, which disables the button and, after the
          // debounce, may send a SearchClicked for the empty text.
          val tag = editTagName.text.toString().also { editTagName.text.clear() }
          UiEvent.AddTagClicked(tag)
        }
        .subscribe(uiEvents)
        .addTo(disposeBag)

    // The button is enabled only while the input has text; distinctUntilChanged sets isEnabled
    // only when that state flips.
    editTagName.textChanges()
        .map { it.toString().isNotEmpty() }
        .distinctUntilChanged()
        .subscribe { isEnabled = it }
        .addTo(disposeBag)
  }

  private var editTagName: EditText by didSet<EditText> {

    requestFocus()
    showSoftKeyboard()

    // Typing "a" then "ab" within 300 ms gives one search for "ab". observeOn moves the result
    // back to the main thread, and withLatestFrom drops input until states has emitted once.
    textChanges()
        .debounce(SEARCH_INPUT_DELAY, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .map { it.toString() }
        .withLatestFrom(states)
        .filter { (query, state) ->
          query != state.query
        }
        .map { (query, _) -> UiEvent.SearchClicked(query) }
        .subscribe(uiEvents)
        .addTo(disposeBag)

    // The state's query is written into the field only when it differs from the current text, so
    // the user's typing is not overwritten.
    states
        .map { it.query }
        .distinctUntilChanged()
        .filter { it != text.toString() }
        .subscribe { setText(it) }
        .addTo(disposeBag)
  }

  /**
   * Uses the same condition as the suggestion list, so the background and the list show and hide
   * together.
   */
  private var viewSuggestionsBackground: View by didSet<View> {
    states
        .map { it.suggestions.isNotEmpty() }
        .distinctUntilChanged()
        .subscribe(visibility())
        .addTo(disposeBag)
  }

  private var listSuggestions: RecyclerView by didSet<RecyclerView> {
    itemAnimator = null
    val adapter = HeterogeneousAdapter().apply {
      addDelegate(
          adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_suggested_tag) {
            itemView.setOnClickListener {
              // A suggestion with a null name sends an empty tag string.
              uiEvents.accept(UiEvent.AddTagClicked(item.tag.tagName.orEmpty()))
            }

            val textName = findViewById<TextView>(R.id.textview_itemsuggestedtag_name)

            bind {
              textName.text = item.tag.tagName
            }
          }
      )
    }

    // The adapter gets a new list only when equalTo reports changed suggestions, so loading or
    // error changes don't rebind the rows.
    states
        .distinctUntilChanged { previous, current -> previous.suggestions.equalTo(current.suggestions) }
        .subscribe { adapter.accept(it.suggestions) }
        .addTo(disposeBag)

    this.adapter = adapter

    states
        .map { it.suggestions.isNotEmpty() }
        .distinctUntilChanged()
        .subscribe(visibility())
        .addTo(disposeBag)

  }

  private var listTags: RecyclerView by didSet<RecyclerView> {
    // Existing decorations are removed first so assigning listTags again doesn't stack offsets.
    removeItemDecorations()
    addItemDecoration(ListPaddingDecoration)
    itemAnimator = null

    val adapter = HeterogeneousAdapter().apply {
      addDelegate(
          adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_choose_tag) {
            itemView.setOnClickListener {
              // Tapping a chosen tag asks for its deletion.
              uiEvents.accept(UiEvent.DeleteTagClicked(item.tag))
            }

            val textName = findViewById<TextView>(R.id.textview_itemchoosetag_name)

            bind {
              textName.text = item.tag.tagName
            }
          }
      )
    }

    states
        .distinctUntilChanged { previous, current -> previous.items.equalTo(current.items) }
        .subscribe { adapter.accept(it.items) }
        .addTo(disposeBag)

    this.adapter = adapter

    // The list is visible exactly when textEmptyList is hidden, since both use the opposite test
    // on items.
    states
        .map { it.items.isNotEmpty() }
        .distinctUntilChanged()
        .subscribe(visibility())
        .addTo(disposeBag)

  }

  private var textEmptyList: View by didSet<View> {
    states
        .map { it.items.isEmpty() }
        .distinctUntilChanged()
        .subscribe(visibility())
        .addTo(disposeBag)
  }

  private var groupProgress: Group by didSet<Group> {
    states
        .map { it.isLoading }
        .distinctUntilChanged()
        .subscribe(visibility())
        .addTo(disposeBag)
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
      inflater.inflate(R.layout.fragment_add_edit_tags, container, false)

  /**
   * Order matters: editTagName must be set before buttonAddTag, and configureNotifications
   * subscribes last.
   */
  override fun bindViews(rootView: View) {
    toolbar = rootView.findViewById(R.id.toolbar_addedittags)
    editTagName = rootView.findViewById(R.id.edittext_addedittags_input)
    buttonAddTag = rootView.findViewById(R.id.button_addedittags_add_tag)
    viewSuggestionsBackground = rootView.findViewById(R.id.view_addedittags_suggestions_background)
    listSuggestions = rootView.findViewById(R.id.recyclerview_addedittags_suggestions)
    listTags = rootView.findViewById(R.id.recyclerview_addedittags)
    textEmptyList = rootView.findViewById(R.id.textview_addedittags_empty_list)
    groupProgress = rootView.findViewById(R.id.group_addedittags_loading)

    configureNotifications(rootView)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_add_edit, menu)
    menu.findItem(R.id.menuitem_save).title = activity.getString(R.string.save)
  }

  /**
   * The keyboard is hidden only when the owner is a Fragment with a view; the snackbar is
   * dismissed and dropped.
   */
  override fun onPause(owner: LifecycleOwner) {
    (owner as? Fragment)?.view?.hideSoftKeyboard()
    notificationsError?.dismiss()
    notificationsError = null
  }

  /**
   * Reacts only when the error changes by ==. An error that arrives while the view is not shown is
   * skipped and is not shown later unless a different error comes.
   */
  private fun configureNotifications(view: View) {
    view.run {
      states
          .distinctUntilChanged { previous, current -> previous.error == current.error }
          .subscribe { model ->
            if (model.error != null && isShown) {
              // The message comes from the first branch whose type matches; other errors get a
              // generic text.
              val message = when (model.error) {
                is ValidationError -> view.resources.getString(R.string.validation_error)
                is AppError -> model.error.messageError
                else -> view.resources.getString(R.string.something_went_wrong_error)
              }
              notificationsError?.dismiss()
              notificationsError =
                  Snackbar.make(this, message, Snackbar.LENGTH_INDEFINITE).apply {
                    show()
                  }
            } else {
              notificationsError?.dismiss()
              notificationsError = null
            }
          }.addTo(disposeBag)
    }
  }

  private companion object {
    /**
     * Debounce window for search input, in milliseconds.
     */
    const val SEARCH_INPUT_DELAY = 300L
  }

  /**
   * Draws runs of consecutive TagItem rows as one bordered card: outer padding at the run's edges
   * and a background picked by the row's place in the run.
   */
  object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
      val position = parent.getChildAdapterPosition(view)
      // Throws ClassCastException if the list uses another adapter type.
      val adapter = parent.adapter as HeterogeneousAdapter

      // A neighbour that is missing or not a TagItem ends the run. For three tags [A, B, C], A is
      // top, C is bottom and B is in the middle; a lone tag is single.
      val isSingle: Boolean =
          adapter.items.getOrNull(position - 1) !is TagItem &&
              adapter.items.getOrNull(position + 1) !is TagItem

      val isTopElement: Boolean = adapter.items.getOrNull(position - 1) !is TagItem
      val isBottomElement: Boolean = adapter.items.getOrNull(position + 1) !is TagItem

      outRect.apply {
        left = view.dip(leftPadding)
        // Only the first and last rows of a run get vertical padding, so middle rows touch.
        top = view.dip(if (isSingle || isTopElement) topPadding else 0)
        right = view.dip(rightPadding)
        bottom = view.dip(if (isSingle || isBottomElement) bottomPadding else 0)
      }

      // isSingle is tested first because a single row also counts as both top and bottom.
      view.background = when {
        isSingle -> ContextCompat.getDrawable(
            parent.context,
            R.drawable.background_rounded_full_bordered
        )
        isTopElement -> ContextCompat.getDrawable(
            parent.context,
            R.drawable.background_rounded_top_bordered
        )
        isBottomElement -> ContextCompat.getDrawable(
            parent.context,
            R.drawable.background_rounded_botom_bordered_with_top_divider
        )
        else -> ContextCompat.getDrawable(
            parent.context,
            R.drawable.background_sides_bordered_with_top_divider
        )
      }
    }
  }

  /**
   * Wraps a TagEntity so both adapters can bind it.
   */
  class TagItem(val tag: TagEntity) : HeterogeneousAdapter.Item
}

// Delegate that stores the view and runs the given setup each time a new value is assigned.
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
      private var value: T? = null

      // Reading before the first assignment throws instead of returning null.
      override fun getValue(thisRef: Any?, property: KProperty<*>): T =
          value ?: throw IllegalStateException(
              "Property " + property.name + " should be initialized before get.")

      override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        // The setup runs with the new view as receiver on every assignment, so each assignment
        // adds another set of subscriptions.
        value.onSet()
      }
    }
