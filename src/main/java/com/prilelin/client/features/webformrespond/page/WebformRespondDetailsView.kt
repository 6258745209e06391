/*
 * Renders the details screen of a webform response from a stream of ViewModel states, and turns
 * user actions into UiEvent values pushed into uiEvents. bindViews assigns each widget to a
 * property whose bind block gets that widget and subscribes it to `states`. Every subscription is
 * added to disposeBag. Two bottom-sheet dialogs, for status and for owner, open or close as the
 * state's visibility flags change. A snackbar reports the state's error. User choices, cancels
 * included, come back as events, so the state stays the single source of what is shown.
 */
package com.prilelin.client.features.webformrespond.page

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet as bind
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.platform.ui.WebformResponseRelatedContactsView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CreateContactFromResponseError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

import java.util.concurrent.TimeUnit

import kotlinx.collections.equalTo

/**
 * Keeps the fragment manager only to show the status and owner dialogs under their tags.
 */
class WebformRespondDetailsView(
  private val fragmentManager: FragmentManager
) : MviCoreView<WebformRespondDetailsView.UiEvent, WebformRespondDetailsView.ViewModel>() {

  private companion object {
    /**
     * Non-blank queries shorter than this are never sent; for example "j" is dropped, while "jo"
     * is sent after the debounce.
     */
    const val SEARCH_QUERY_MIN_LENGTH = 2

    const val TAG_STATUSES = "tag:statuses"
    const val TAG_OWNERS = "tag:owners"
  }

  /**
   * The error snackbar now on screen, held so that a later state or onPause can dismiss it; null
   * when none is shown.
   */
  private var notificationsError: Snackbar? = null

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
    return inflater.inflate(R.layout.fragment_webform_respond_details, container, false)
  }

  /**
   * Assigning each property starts that widget's subscriptions, so the widgets are wired before
   * the dialogs and the snackbar are set up.
   */
  override fun bindViews(rootView: View) {
    scrollView = rootView.findViewById(R.id.scrollview_responddetails_content)
    textDate = rootView.findViewById(R.id.textview_responddetails_date)
    listFields = rootView.findViewById(R.id.recyclerview_responddetails_fields)
    viewContactsMappingError = rootView.findViewById(R.id.container_responddetails_fields_mapping_error)

    viewSearchContacts = rootView.findViewById(R.id.container_responddetails_search_contacts)
    editSearchContacts = rootView.findViewById(R.id.edittext_responddetails_search)
    listContactSuggestions = rootView.findViewById(R.id.relatedContactsview_responddetails_contact_suggestions)
    buttonCreateContact = rootView.findViewById(R.id.button_responddetails_create_contact)

    viewLinkedContact = rootView.findViewById(R.id.container_responddetails_linked_contact)
    listLinkedContact = rootView.findViewById(R.id.relatedContactsview_responddetails_linked_contact)

    viewExistingContacts = rootView.findViewById(R.id.container_responddetails_existing_contact)
    viewNoExistingContacts = rootView.findViewById(R.id.container_responddetails_responddetails_no_existing_contacts)
    listExistingContacts = rootView.findViewById(R.id.relatedContactsview_responddetails_existing_contacts)

    groupProgress = rootView.findViewById(R.id.group_responddetails_loading)

    configureNotifications(rootView)
    configureStatusesDialog(rootView.context)
    configureOwnersDialog(rootView.context)
  }

  /**
   * The error stream only reacts when the error changes, so after this dismissal the same error is
   * not shown again on resume unless a different value arrives first.
   */
  override fun onPause(owner: LifecycleOwner) {
    notificationsError?.dismiss()
    notificationsError = null
  }

  private fun configureNotifications(view: View) {
    // Errors are compared with ==, so a state that carries an equal error does not bring up a new
    // snackbar.
    states
      .distinctUntilChanged { old, new -> old.error == new.error }
      .subscribe {
        // Shows a snackbar only while the root view is on screen, in place of one already
        // showing. Any other state, including a cleared error, dismisses the current one.
        if (it.error != null && view.isShown) {
          // CreateContactFromResponseError is checked before AppError, so its own message is used
          // even if it would also match that branch, with contact_not_created when that message is
          // null.
          val message = when (it.error) {
            is CreateContactFromResponseError -> it.error.message
              ?: view.resources.getString(R.string.contact_not_created)
            is AppError -> it.error.messageError
            else -> view.resources.getString(R.string.something_went_wrong_error)
          }

          // The old snackbar is dismissed before it is replaced, so at most one indefinite
          // snackbar stays on screen.
          notificationsError?.dismiss()
          notificationsError = Snackbar
            .make(view, message, Snackbar.LENGTH_INDEFINITE)
            .apply {
              show()
            }

        } else {
          notificationsError?.dismiss()
          notificationsError = null
        }
      }
      .addTo(disposeBag)
  }

  //region Statuses dialog
  private fun configureStatusesDialog(context: Context) {
    // One dialog per call; only statusesVisible decides whether it is shown.
    val dialog = ListBottomDialogFragment()
    dialog.setTitle(context.getString(R.string.change_response_status))

    val adapter = SimpleTextAdapter<SimpleTextItem>()
    states
      .map { it.statuses }
      .distinctUntilChanged()
      .subscribe {
        // Each status name becomes a text row, and a click sends that row's text back as the
        // chosen status.
        adapter.acceptItems(it.map { name -> SimpleTextItem(name) })
      }
      .addTo(disposeBag)

    adapter.setItemClickListener {
      uiEvents.accept(UiEvent.StatusChanged(it.text))
    }

    dialog.setAdapter(adapter)
    states
      .map { it.statusesVisible }
      .distinctUntilChanged()
      .subscribe {
        // The isVisible checks keep the dialog from being shown twice or dismissed when it is
        // already gone, for example after the user closed it.
        if (it && !dialog.isVisible) {
          dialog.show(fragmentManager, TAG_STATUSES)
        } else if (!it && dialog.isVisible) {
          dialog.dismiss()
        }
      }
      .addTo(disposeBag)

    // Canceling has to reach the state so that statusesVisible drops to false; otherwise a later
    // true value would not count as a change and the dialog could not reopen.
    dialog.setCancelListener {
      uiEvents.accept(UiEvent.StatusCanceled)
    }
  }
  //endregion

  //region Owners dialog
  private fun configureOwnersDialog(context: Context) {
    val dialog = ListBottomDialogFragment().apply {
      // The padding decoration is added when the dialog is created, before any adapter is
      // attached.
      addItemDecoration(CommonListPaddingDecoration(16, 0))
      setTitle(context.getString(R.string.change_owner))
    }

    HeterogeneousAdapter()
      .apply {
        addDelegate(
          userItemDelegate {
            // Picking a row sends that row's user, which is null for the leading row.
            uiEvents.accept(UiEvent.AssignedToChanged(it))
          }
        )

        // Users are compared with equalTo, by content and not by reference, so an equal new list
        // does not rebuild the rows.
        states
          .distinctUntilChanged { old, new -> old.users.equalTo(new.users) }
          .subscribe {
            // Leading item without a user, followed by the available users
            accept(listOf(UserItem(null)) + it.users.map(::UserItem))
          }
          .addTo(disposeBag)

        dialog.setAdapter(this)
      }

    // Shown and hidden in the same way as the statuses dialog, with usersVisible as the flag.
    states
      .map { it.usersVisible }
      .distinctUntilChanged()
      .subscribe {
        if (it && !dialog.isVisible) {
          dialog.show(fragmentManager, TAG_OWNERS)
        } else if (!it && dialog.isVisible) {
          dialog.dismiss()
        }
      }
      .addTo(disposeBag)

    // Reports the cancel so that usersVisible can be cleared, for the same reason as
    // StatusCanceled.
    dialog.setCancelListener {
      uiEvents.accept(UiEvent.AssignedToCanceled)
    }
  }
  //endregion

  //region Scroll
  private var scrollView: NestedScrollView
      by bind { view ->
        states
          .distinctUntilChanged { old, new -> old.respondDate === new.respondDate }
          .filter { it.respondDate.isNotBlank() }
          .subscribe {
            // Jumps to the top when respondDate is a new non-blank instance (checked with ===), so
            // a newly loaded response opens at its start.
            view.fullScroll(View.FOCUS_UP)
          }
          .addTo(disposeBag)
      }
  //endregion

  //region Text date
  private var textDate: TextView by bind { textView ->
    states
      .map { model ->
        RespondDateFormatter(model).orEmpty()
      }
      .distinctUntilChanged()
      .subscribe { textView.text = it }
      .addTo(disposeBag)
  }
  //endregion

  //region List  fields
  private var listFields: RecyclerView by bind { view ->
    view.removeItemDecorations()
    // Old decorations are removed first, so binding this list again does not stack the padding.
    view.addItemDecoration(CommonListPaddingDecoration(16, 0))
    // With no animator, rows change in place without change animations.
    view.itemAnimator = null

    val adapter = HeterogeneousAdapter()
    adapter.apply {
      addDelegate(respondFieldValueItemDelegate())
      // The assignee and status rows only report clicks; the state then opens the matching dialog.
      addDelegate(respondAssigneeItemDelegate { uiEvents.accept(UiEvent.AssignedToClicked) })
      addDelegate(respondStatusItemDelegate { uiEvents.accept(UiEvent.StatusClicked) })
    }

    // Items are compared by reference, so any new list instance is passed to the adapter, even
    // when it is equal to the old one.
    states
      .distinctUntilChanged { old, new -> old.items === new.items }
      .subscribe {
        adapter.accept(it.items)
      }
      .addTo(disposeBag)

    view.adapter = adapter
  }
  //endregion

  //region Error mapping
  private var viewContactsMappingError: View by bind { view ->
    states
      .map { model ->
        model.contactsMappingErrorVisible
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }
  //endregion

  //region Search contacts
  private var viewSearchContacts: View by bind { view ->
    states
      .map { model ->
        model.items.isNotEmpty() && model.linkedContact == null
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  /**
   * Queries go out as SearchQueryChanged 300 ms after the last keystroke, on the main thread.
   * Blank text passes the length filter, so clearing the field is also sent. A query equal to the
   * state's searchQuery is dropped, which stops a state-driven setText from echoing back as an
   * event.
   */
  internal var editSearchContacts: EditText by bind { editView ->
    editView.textChanges()
      .filter {
        it.length >= SEARCH_QUERY_MIN_LENGTH
            || it.trim().isBlank()
            || it.trim().isEmpty()
      }
      .debounce(300L, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .map { query ->
        query.toString()
      }
      .withLatestFrom(states)
      .filter { (query, state) ->
        query != state.searchQuery
      }
      .map { (query, _) ->
        UiEvent.SearchQueryChanged(query) as UiEvent
      }
      .subscribe(uiEvents)
      .addTo(disposeBag)

    // The state's query is written into the field only when it differs from the current text,
    // which avoids needless setText calls and resetting the text mid-typing.
    states
      .map { model ->
        model.searchQuery
      }
      .distinctUntilChanged()
      .filter { query ->
        editView.text.toString() != query
      }
      .subscribe {
        // This setText triggers textChanges again, but the searchQuery comparison above drops the
        // echo.
        editView.setText(it)
      }
      .addTo(disposeBag)
  }
  //endregion

  //region Contact suggestions
  internal var listContactSuggestions: WebformResponseRelatedContactsView by bind { view ->
    val suggestionsBinder = SuggestionsBinder(view, this@WebformRespondDetailsView)
    // Suggestions are compared by reference, and each new list instance is bound again through
    // SuggestionsBinder.
    states
      .distinctUntilChanged { old, new -> old.suggestedContacts === new.suggestedContacts }
      .subscribe {
        // A suggestion carries no matches by email, phone or name, so any suggestion sets the
        // flag. It is set before the rows are bound so they render with it.
        view.contactCreationAreMandatoryFields = it.suggestedContacts.isNotEmpty()

        suggestionsBinder(it)
      }
      .addTo(disposeBag)

    // The suggestions view is hidden while the list is empty.
    states
      .map { model ->
        model.suggestedContacts.isNotEmpty()
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }
  //endregion

  //region Create contact button
  private var buttonCreateContact: Button by bind { view ->
    view.clicks()
      .map {
        UiEvent.CreateContactClicked
      }
      .subscribe(uiEvents)
      .addTo(disposeBag)

    // Shown whenever the response has field items, whether or not a contact is linked, unlike the
    // search container, which also needs no linked contact.
    states
      .map { model ->
        model.items.isNotEmpty()
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }
  //endregion

  //region Linked contact
  private var viewLinkedContact: View by bind { view ->
    states
      .map { model ->
        model.linkedContact != null
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  /**
   * The linked contact's rows are bound only when the linkedContact reference changes.
   */
  private var listLinkedContact: WebformResponseRelatedContactsView by bind { view ->
    states
      .distinctUntilChanged { old, new -> old.linkedContact === new.linkedContact }
      .subscribe(LinkedContactRelatedContactsCallback(view, this@WebformRespondDetailsView))
      .addTo(disposeBag)
  }
  //endregion

  //region Existing contacts
  internal var viewExistingContacts: View by bind { view ->
    states
      .map { model ->
        !NoExistingContacts(model)
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  /**
   * The same NoExistingContacts result is negated for viewExistingContacts, so exactly one of the
   * two containers is visible at any time.
   */
  private var viewNoExistingContacts: View by bind { view ->
    states
      .map(NoExistingContacts)
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  /**
   * Existing contacts are bound again only when the list reference changes.
   */
  private var listExistingContacts: WebformResponseRelatedContactsView by bind { view ->
    states
      .distinctUntilChanged { old, new -> old.existingContacts === new.existingContacts }
      .subscribe(ExistingContactsBinder(view, this@WebformRespondDetailsView))
      .addTo(disposeBag)
  }
  //endregion

  //region Progress
  private var groupProgress: View by bind { view ->
    states
      .map { model ->
        model.isLoading
      }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }
  //endregion

  data class ViewModel(
    val respondDate: String,
    val items: List<HeterogeneousAdapter.Item>,
    val linkedContact: RelatedContactEntity?,
    val statuses: List<String>,
    val users: List<UserEntity>,
    val existingContacts: List<RelatedContactEntity>,
    val searchQuery: String,
    val suggestedContacts: List<RelatedContactEntity>,
    val contactsMappingErrorVisible: Boolean,
    val statusesVisible: Boolean,
    val usersVisible: Boolean,
    val isLoading: Boolean,
    val error: Throwable?
  )

  /**
   * Events emitted through uiEvents. The Clicked variants ask to open a dialog or act on a
   * contact, Changed carries a choice, and Canceled comes from a dialog's cancel listener.
   */
  sealed class UiEvent {
    data class ContactClicked(val contact: RelatedContactEntity) : UiEvent()
    data class LinkContactClicked(val contact: RelatedContactEntity) : UiEvent()
    data class UnlinkContactClicked(val contact: RelatedContactEntity) : UiEvent()
    data class SearchQueryChanged(val query: String) : UiEvent()

    data object AssignedToClicked : UiEvent()
    /**
     * user is null when the leading row of the owners list is picked.
     */
    data class AssignedToChanged(val user: UserEntity?) : UiEvent()
    data object AssignedToCanceled : UiEvent()

    data class StatusChanged(val status: String) : UiEvent()
    data object StatusCanceled : UiEvent()
    data object StatusClicked : UiEvent()

    /**
     * Sent on each click of the create-contact button.
     */
    data object CreateContactClicked : UiEvent()
  }

}
