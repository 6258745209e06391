/*
 * Builds the Android screen for writing or editing a note in a rich text editor and links it to a
 * state stream and an event stream. Each view is assigned in bindViews, or in onCreateOptionsMenu
 * for the save item, and the assignment runs a setup block through the didSet delegate. That block
 * subscribes the view to `states` or pushes its clicks into `uiEvents`, and each subscription is
 * added to disposeBag. Description text moves both ways between the editor and the state, with
 * debouncing and filters so each side's writes are not echoed back. Formatting buttons act on the
 * editor directly and only track their own selected state.
 */
package com.prilelin.client.features.addeditnote

import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.showSoftKeyboard
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.ui.AddLinkBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.PublishSubject
import jp.wasabeef.richeditor.RichEditor
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import java.util.concurrent.TimeUnit

class AddEditNoteView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType,
    private val noteType: NoteType
) : MviCoreView<AddEditNoteView.UiEvent, AddEditNoteView.ViewModel>(),
    HasMenu {

    /**
     * The title checks note type before screen type, so an Event note shows meeting_notes even on
     * the Edit screen; only non-Event notes pick between edit_note and create_note.
     */
    private var toolbar: Toolbar by didSet<Toolbar> { new ->
        activity.setSupportActionBar(new)
        new.title = new.resources.getString(
            when {
                noteType == NoteType.Event -> R.string.meeting_notes
                screenType == ScreenType.Edit -> R.string.edit_note
                else -> R.string.create_note
            }
        )
        // --- Setup input events
        new.navigationClicks()
            .map<UiEvent> { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // The keyboard is hidden before the event is emitted. Any item other than save throws
        // inside map, and retry() resubscribes to the click stream, so later save clicks still
        // reach uiEvents.
        new.itemClicks()
            .map {
                new.hideSoftKeyboard()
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
     * Assigned only from onCreateOptionsMenu, so the save item's enabled state follows
     * isSaveAvailable only after the menu is inflated.
     */
    private var menuItemSave: MenuItem by didSet<MenuItem> { new ->
        new.title = activity.getString(if (screenType == ScreenType.Edit) R.string.save else R.string.create)
        // --- Setup view model observers
        states
            .map { it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe { new.isEnabled = it }
            .addTo(disposeBag)
    }
    /**
     * Pushes state into the editor only after the description has settled for 600 ms. It writes
     * only when the state text differs from the editor HTML and is strictly longer, treating null
     * HTML as empty. For example, a 40-character state over a 12-character editor is written,
     * while a 10-character state over the same editor is skipped.
     */
    private var editorDescription: RichEditor by didSet<RichEditor> { new ->
        new.setBackgroundColor(Color.TRANSPARENT)
        // Focus and the soft keyboard wait until the editor reports its initial load finished; a
        // failed load does neither.
        new.setOnInitialLoadListener { isReady ->
            if (isReady) {
                new.focusEditor()
                new.showSoftKeyboard()
            }
        }
        states
            .distinctUntilChanged { oldModel, newModel -> oldModel.description == newModel.description }
            .debounce(600, TimeUnit.MILLISECONDS)
            .filter { it.description != new.html && it.description.length > (new.html ?: "").length }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { new.html = it.description }
            .addTo(disposeBag)
        // Text changes feed one stream that dispatches DescriptionChanged 100 ms after the last
        // change. It is dropped when the editor's HTML already matches the state, so a value written
        // by the state observer above is not sent back.
        val textChanges = PublishSubject.create<String>()
        // The callback's text argument is not used; the editor's current html is read after the
        // debounce. Because withLatestFrom is used, nothing is sent until `states` has emitted at
        // least once.
        textChanges
            .debounce(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .withLatestFrom(states)
            .filter { (_, state) -> new.html != state.description }
            .map { (_, _) -> UiEvent.DescriptionChanged(new.html) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        new.setOnTextChangeListener { text ->
            textChanges.onNext(text)
        }
    }
    /**
     * The contacts row is visible only for Contact notes, and each click on it sends
     * RelatedContactsClicked.
     */
    private var viewContacts: View by didSet<View> { new ->
        new.visibility = if (noteType == NoteType.Contact) View.VISIBLE else View.GONE
        new
            .clicks()
            .map<UiEvent> { UiEvent.RelatedContactsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }
    /**
     * The label shows when there is at least one related contact; the hint below uses the opposite
     * test, so exactly one of the two is visible.
     */
    private var textContactsLabel: TextView by didSet<TextView> { new ->
        states
            .map { !it.relatedContacts.isEmpty() }
            .distinctUntilChanged()
            .subscribe(new.visibility())
            .addTo(disposeBag)
    }
    private var textContactsHint: TextView by didSet<TextView> { new ->
        states
            .map { it.relatedContacts.isEmpty() }
            .distinctUntilChanged()
            .subscribe(new.visibility())
            .addTo(disposeBag)
    }
    /**
     * The comparator amounts to list equality, because the size and containsAll checks are implied
     * by the final `==`. Names are joined with ", ", so contacts named A and B display as "A, B",
     * and an empty list displays as "".
     */
    private var textContacts: TextView by didSet<TextView> { new ->
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.relatedContacts.size == newModel.relatedContacts.size &&
                        oldModel.relatedContacts.containsAll(newModel.relatedContacts) &&
                        oldModel.relatedContacts == newModel.relatedContacts
            }
            .map { it.relatedContacts.joinToString(", ") { it.name } }
            .subscribe { new.text = it }
            .addTo(disposeBag)
    }
    /**
     * Needs no setup; it is only shown or hidden by buttonFormattingText.
     */
    private var viewFormattingActions: View by didSet<View> { }
    /**
     * Toggles the formatting panel between VISIBLE and GONE and keeps the button's selected flag
     * equal to whether the panel is visible.
     */
    private var buttonFormattingText: View by didSet<View> { new ->
        new.setOnClickListener {
            if (viewFormattingActions.visibility == View.VISIBLE) {
                viewFormattingActions.visibility = View.GONE
                new.isSelected = false
            } else {
                viewFormattingActions.visibility = View.VISIBLE
                new.isSelected = true
            }
        }
    }
    /**
     * Each click creates and shows a new bottom dialog. Saving inserts the link with its name into
     * the editor before dismissing, and cancelling only dismisses.
     */
    private var buttonAttachLink: View by didSet<View> { new ->
        new.setOnClickListener {
            val addLinkFragment = AddLinkBottomDialogFragment.newInstance()
            addLinkFragment.listener = object : AddLinkBottomDialogFragment.Listener {
                override fun onSave(name: String, link: String) {
                    editorDescription.insertLink(link, name)
                    addLinkFragment.dismiss()
                }

                override fun onCancel() {
                    addLinkFragment.dismiss()
                }
            }
            addLinkFragment.show(fragmentManager, TAG_ADD_LINK)
        }
    }
    /**
     * Bold, italic and underline flip their own selected flag on every click, independent of each
     * other and of the formatting at the cursor.
     */
    private var buttonBold: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setBold()
            new.isSelected = !new.isSelected
        }
    }
    private var buttonItalic: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setItalic()
            new.isSelected = !new.isSelected
        }
    }
    private var buttonUnderline: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setUnderline()
            new.isSelected = !new.isSelected
        }
    }
    /**
     * The three alignment buttons are mutually exclusive: a click selects the clicked one and
     * clears the other two. Clicking an already selected button passes !true, so all three end up
     * unselected, although the editor alignment is still set.
     */
    private var buttonAlignLeft: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setAlignLeft()
            selectAlignmentButton(!new.isSelected, false, false)
        }
    }
    private var buttonAlignRight: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setAlignRight()
            selectAlignmentButton(false, !new.isSelected, false)
        }
    }
    private var buttonAlignCenter: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setAlignCenter()
            selectAlignmentButton(false, false, !new.isSelected)
        }
    }
    /**
     * Bullet and numbered list buttons follow the same exclusive rule as alignment, with two
     * buttons instead of three.
     */
    private var buttonList: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setBullets()
            selectOrderButton(!new.isSelected, false)
        }
    }
    private var buttonNumericList: View by didSet<View> { new ->
        new.setOnClickListener {
            editorDescription.setNumbers()
            selectOrderButton(false, !new.isSelected)
        }
    }
    /**
     * Shows the loading group while isLoading is true; repeated equal values are skipped.
     */
    private var groupProgress: Group by didSet<Group> { new ->
        // --- Setup view model observers
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(new.visibility())
            .addTo(disposeBag)
    }
    /**
     * Holds at most one Snackbar. It is replaced when a new error is shown and cleared on pause or
     * when the error goes away.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_add_edit_note, container, false)
    }

    /**
     * Each assignment runs that property's didSet block and wires its streams. Error notifications
     * are set up last, after every view is bound.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditnote)
        editorDescription = rootView.findViewById(R.id.richeditor_addeditnote_description)
        viewContacts = rootView.findViewById(R.id.container_contacts)
        textContactsLabel = rootView.findViewById(R.id.textview_addeditnote_contacts_label)
        textContactsHint = rootView.findViewById(R.id.textview_addeditnote_contacts_hint)
        textContacts = rootView.findViewById(R.id.textview_addeditnote_contacts_value)
        viewFormattingActions = rootView.findViewById(R.id.container_addeditnote_formatting_actions)
        buttonFormattingText = rootView.findViewById(R.id.imageview_addeditnote_format_text)
        buttonAttachLink = rootView.findViewById(R.id.imageview_addeditnote_link)
        buttonBold = rootView.findViewById(R.id.imageview_addeditnote_bold)
        buttonItalic = rootView.findViewById(R.id.imageview_addeditnote_italic)
        buttonUnderline = rootView.findViewById(R.id.imageview_addeditnote_underline)
        buttonAlignLeft = rootView.findViewById(R.id.imageview_addeditnote_align_left)
        buttonAlignRight = rootView.findViewById(R.id.imageview_addeditnote_align_right)
        buttonAlignCenter = rootView.findViewById(R.id.imageview_addeditnote_align_center)
        buttonList = rootView.findViewById(R.id.imageview_addeditnote_list)
        buttonNumericList = rootView.findViewById(R.id.imageview_addeditnote_numeric_list)
        groupProgress = rootView.findViewById(R.id.group_addeditnote_loading)
        configureNotifications(rootView)
    }

    /**
     * The save item gets its title and state wiring here rather than in bindViews.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * Hides the keyboard only when the owner is a Fragment whose view exists, and drops any
     * visible error Snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Sets all three alignment flags at once; the callers pass true for at most one of them.
     */
    private fun selectAlignmentButton(selectedAlignLeft: Boolean, selectedAlignRight: Boolean, selectedAlignCenter: Boolean) {
        buttonAlignLeft.isSelected = selectedAlignLeft
        buttonAlignRight.isSelected = selectedAlignRight
        buttonAlignCenter.isSelected = selectedAlignCenter
    }

    private fun selectOrderButton(selectedList: Boolean, selectedNumericList: Boolean) {
        buttonList.isSelected = selectedList
        buttonNumericList.isSelected = selectedNumericList
    }

    /**
     * ValidationError is checked before AppError, so it always gets the fixed fill-empty-fields
     * text. Any other AppError shows its own messageError, and anything else shows the generic
     * message.
     */
    private fun configureNotifications(rootView: View) {
        fun handleErrorThrowable(error: Throwable?) = when (error) {
            is ValidationError -> rootView.resources.getString(R.string.validation_error_fill_empty_fields)
            is AppError -> error.messageError
            else -> rootView.resources.getString(R.string.something_went_wrong_error)
        }

        // Filtered by error equality, so an error equal to the previous one is not shown again
        // after a pause dismisses it. An error that arrives while the root is not on screen is
        // also not retried until the error value changes.
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { state ->
                when {
                    // A Snackbar is shown only for a non-null error while the root is on screen;
                    // a different error while one is visible replaces it. Any other change just
                    // dismisses the current one.
                    state.error != null && rootView.isShown -> {
                        notificationsError?.dismiss()
                        notificationsError = Snackbar
                            .make(
                                rootView,
                                handleErrorThrowable(state.error),
                                Snackbar.LENGTH_INDEFINITE
                            )
                            .apply { show() }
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
     * Events sent from this screen; DescriptionChanged carries the editor's current HTML, not the
     * text from the change callback.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        object RelatedContactsClicked : UiEvent()
        class DescriptionChanged(val description: String) : UiEvent()
    }

    /**
     * Screen state read by the subscriptions above. error is null when nothing should be shown.
     */
    data class ViewModel(
        val description: String,
        val relatedContacts: List<RelatedContactEntity>,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    private companion object {
        /**
         * Tag under which the add-link dialog is shown through the fragment manager.
         */
        const val TAG_ADD_LINK = "tag:add_link"
    }
}

// Non-null property delegate that runs the given block every time a value is assigned.
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Stays null until the first assignment, so reading the property before bindViews or
        // onCreateOptionsMenu throws IllegalStateException.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // The value is stored before onSet runs, so the block can already read the property.
        // Assigning the same property again runs the block again and adds its subscriptions a
        // second time.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            onSet(value)
        }
    }
