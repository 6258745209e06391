/*
 * Renders the details screen of one calendar event from a stream of ViewModel states and turns
 * user actions into UiEvent values. Each view property is wired when it is assigned in bindViews,
 * or in onCreateOptionsMenu for the menu item. Wiring subscribes the widget to states, mostly
 * through map plus distinctUntilChanged so a widget changes only when its own slice of the state
 * changes, and sends its clicks to uiEvents. Every subscription is added to disposeBag. Clicks
 * only emit events: the options menu, the meeting URL editor and the delete confirmation open or
 * close when the next state's flag says so. The internal configure…Item methods attach state
 * subscriptions to one form row delegate and return that same delegate.
 */
package com.prilelin.client.features.eventdetails

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet as lifecycleAware
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.AttendeesView
import com.prilelin.client.common.platform.ui.EditMeetingUrlBottomDialogFragment
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.common.vendor.rrule.RecurrenceRule
import com.prilelin.client.domain.datetime.formatDateAllDayEvent
import com.prilelin.client.domain.datetime.formatDateFullDayAllDayEvent
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.datetime.formatDateTimeFullDay
import com.prilelin.client.domain.datetime.formatShortDateAllDayEvent
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.formatTimeAgo
import com.prilelin.client.domain.datetime.isSameDay
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import java.util.Date

/**
 * phoneEvent is fixed at construction and only changes which fallback marker the name row shows
 * when the calendar has no colour.
 */
class EventDetailsView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager,
        val phoneEvent: Boolean
) : MviCoreView<EventDetailsView.UiEvent, EventDetailsView.ViewModel>(), HasMenu {

    /**
     * The complete set of user actions this view can emit, each pushed into uiEvents. The objects
     * carry no data. The classes carry the string the click produced: a URL, a location, a contact
     * id, an email or a deal activity id.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object EditClicked : UiEvent()
        object CreateFollowUpClicked : UiEvent()
        object MeetingNotesClicked : UiEvent()
        object OpenMeetingClicked : UiEvent()
        /**
         * ShowMoreLess… events are toggles: the same click both expands and collapses, and the
         * state's isMore…Shown flag says which happened.
         */
        object ShowMoreLessNimbleAttendeesClicked : UiEvent()
        object ShowMoreLessNotNimbleAttendeesClicked : UiEvent()

        object OptionsMenuClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()

        object DeleteClicked : UiEvent()

        object EditMeetingUrlClicked : UiEvent()
        object EditMeetingUrlCanceled : UiEvent()
        class MeetingUrlChanged(val url: String) : UiEvent()

        object EventRemovingConfirmed : UiEvent()
        object EventRemovingCanceled : UiEvent()

        class ShowLocationClicked(val location: String) : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        class ShowLiveProfileClicked(val email: String) : UiEvent()
        class ShowDealClicked(val activityId: String) : UiEvent()
        class ShowNewDealClicked(val activityId: String) : UiEvent()
    }

    /**
     * A full snapshot of the screen. Every binding in this view is a pure function of one
     * snapshot, so a widget's look depends only on the latest emitted state and not on earlier
     * ones. Date fields are strings that the domain datetime helpers parse and format. The
     * …Visible flags drive dialogs and toggles, and isLoading, isLoadingError and error drive the
     * progress, error text and snackbar.
     */
    data class ViewModel(
            val name: String,
            val calendar: CalendarEntity?,
            val description: String,
            val owner: UserEntity?,
            val createdDateTime: String,
            val startDateTime: String,
            val endDateTime: String,
            val isAllDayEvent: Boolean,
            val recurrenceRule: RecurrenceRule?,
            val meetingUrl: String?,
            val meetingNotes: String?,
            val nimbleAttendee: List<AttendeeEntity>,
            val notNimbleAttendee: List<AttendeeEntity>,
            val deals: List<DealEntity>,
            val newDeals: List<NewDealEntity>,
            val location: String,
            val optionsMenuVisible: Boolean,
            val editMeetingUrlVisible: Boolean,
            val showMoreNimbleAttendeeVisible: Boolean,
            val isMoreNimbleAttendeeShown: Boolean,
            val showMoreNotNimbleAttendeeVisible: Boolean,
            val isMoreNotNimbleAttendeeShown: Boolean,
            val wantRemoveEvent: Boolean,
            val isLoading: Boolean,
            val isLoadingError: Boolean,
            val error: Throwable?
    )

    /**
     * Menu ids let the options list click listener tell its two rows apart. The tags name the
     * bottom dialog fragments registered with fragmentManager.
     */
    private companion object {
        private const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        private const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        private const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        private const val TAG_EDIT_MEETING_URL = "tag:edit_meeting_url"
    }

    /**
     * The toolbar becomes the activity's support action bar, so the options menu inflated in
     * onCreateOptionsMenu is attached to it.
     */
    private var toolbar: Toolbar by lifecycleAware { value ->
        activity.setSupportActionBar(value)
        value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Toolbar menu clicks are mapped by item id, and the save item is the only id recognised.
        value.itemClicks()
                .map {
                    // Any other id throws inside map. The retry below resubscribes to itemClicks
                    // after that error, so one unexpected item does not end the click stream for
                    // the rest of the view's life.
                    when (it.itemId) {
                        R.id.menuitem_save -> UiEvent.EditClicked
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * The toolbar's save item is reused as an Edit action: it gets the edit title here and maps to
     * EditClicked in the toolbar wiring.
     */
    private var menuItemSave: MenuItem by lifecycleAware { value ->

        value.setTitle(R.string.edit)

        // Editing is offered only once the event has loaded. The item is hidden while loading and
        // also after a loading error.
        states.map { it.isLoading || it.isLoadingError }
                .distinctUntilChanged()
                .subscribe { value.isVisible = !it }
                .addTo(disposeBag)

    }

    /**
     * Existing decorations are removed first, so assigning the property again does not stack a
     * second padding decoration on the same RecyclerView.
     */
    internal var formView: RecyclerView by lifecycleAware { value ->
        value.removeItemDecorations()
        value.addItemDecoration(FormListPaddingDecoration)
        // The adapter is added to disposeBag together with the subscriptions that feed it.
        val adapter = FormAdapter().apply { addTo(disposeBag) }
        // Only the fields that decide which rows exist trigger a rebuild of the form rows. Every
        // row keeps its own value current through its state subscriptions.
        states
                .distinctUntilChanged(FormStateComparator)
                .subscribe(FormAdapterBinder(adapter, this@EventDetailsView, value))
                .addTo(disposeBag)
        value.adapter = adapter
    }

    private var textCreateFollowUp: TextView by lifecycleAware { value ->
        value.clicks()
                .map { UiEvent.CreateFollowUpClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * The meeting link is shown only when there is a non-blank URL and the event has loaded
     * without error.
     */
    private var textOpenMeeting: TextView by lifecycleAware { value ->
        states.map { !it.meetingUrl.isNullOrBlank() && !it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

        // The text uses the same condition as the visibility above. Res pairs a string resource
        // with an empty argument list, and the chosen resource switches between the open and
        // disabled wording.
        states.map {
            when (!it.meetingUrl.isNullOrBlank() && !it.isLoading && !it.isLoadingError) {
                true -> Res(R.string.open_meeting, emptyList())
                false -> Res(R.string.open_meeting_disabled, emptyList())
            }
        }
                .distinctUntilChanged()
                .subscribe { value.text = Strings.res(value.context, it) }
                .addTo(disposeBag)

        value.clicks()
                .map { UiEvent.OpenMeetingClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * The more-options icon stays visible but is disabled until the event has loaded, so
     * OptionsMenuClicked cannot be sent while there is nothing to act on.
     */
    private var iconMoreOptions: ImageView by lifecycleAware { value ->

        states.map { !it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe { value.isEnabled = it }
                .addTo(disposeBag)

        value.clicks()
                .map { UiEvent.OptionsMenuClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * The attendee card is hidden while loading or when the list is empty. Unlike most bindings
     * here, a loading error does not hide it.
     */
    private var containerNimbleAttendees: View by lifecycleAware { value ->
        states.map { !it.nimbleAttendee.isNullOrEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

    /**
     * The toggle appears only when the card itself would be visible and the state says there is
     * more to show.
     */
    private var textShowMoreNimbleAttendees: TextView by lifecycleAware { value ->
        states.map {
            !it.nimbleAttendee.isNullOrEmpty()
                    && it.showMoreNimbleAttendeeVisible
                    && !it.isLoading
        }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

        // The toggle's wording follows isMoreNimbleAttendeeShown through setShow: SHOWN when the
        // list is expanded and HIDDEN when it is collapsed.
        states.map {
            when (it.isMoreNimbleAttendeeShown) {
                true -> ShowState.SHOWN
                false -> ShowState.HIDDEN
            }
        }
                .distinctUntilChanged()
                .subscribe { value.setShow(it) }
                .addTo(disposeBag)

        value.clicks()
                .map { UiEvent.ShowMoreLessNimbleAttendeesClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var containerNotNimbleAttendees: View by lifecycleAware { value ->
        states.map { !it.notNimbleAttendee.isNullOrEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

    /**
     * Same rules as the nimbleAttendee toggle, applied to notNimbleAttendee and its own flags.
     */
    private var textShowMoreNotNimbleAttendees: TextView by lifecycleAware { value ->
        states.map { !it.notNimbleAttendee.isNullOrEmpty() && it.showMoreNotNimbleAttendeeVisible && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

        states.map {
            when (it.isMoreNotNimbleAttendeeShown) {
                true -> ShowState.SHOWN
                false -> ShowState.HIDDEN
            }
        }
                .distinctUntilChanged()
                .subscribe { value.setShow(it) }
                .addTo(disposeBag)

        value.clicks()
                .map { UiEvent.ShowMoreLessNotNimbleAttendeesClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var nimbleAttendees: AttendeesView by lifecycleAware { value ->
        // A name click opens the contact; an attendee without one opens a live profile.
        states.distinctUntilChanged(NimbleAttendeesComparator)
                .subscribe(NimbleAttendeesBinder(value, this@EventDetailsView))
                .addTo(disposeBag)
    }

    private var notNimbleAttendees: AttendeesView by lifecycleAware { value ->
        // Attendees outside Nimble always open a live profile.
        states.distinctUntilChanged(NotNimbleAttendeesComparator)
                .subscribe(NotNimbleAttendeesBinder(value, this@EventDetailsView))
                .addTo(disposeBag)
    }

    /**
     * The error text follows isLoadingError exactly, with no other condition.
     */
    private var textErrorLoading: TextView by lifecycleAware { value ->
        states.map { it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

    /**
     * The meeting notes card is always visible. It is enabled only when notes are non-blank and
     * loading has succeeded, so a disabled card still shows but does not act on clicks.
     */
    private var containerMeetingNotes: View by lifecycleAware { value ->
        states.map { !it.meetingNotes.isNullOrBlank() && !it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe { value.isEnabled = it }
                .addTo(disposeBag)

        value.clicks()
                .map { UiEvent.MeetingNotesClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * The progress group shows while loading, but an error takes precedence: with both flags true,
     * only the error text is visible.
     */
    private var groupProgress: Group by lifecycleAware { value ->
        states.map { it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }


    /**
     * The inflated root is not attached to the container here. The host decides when to attach it.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_event_details, container, false)

    /**
     * Every view property is assigned before the dialog and snackbar helpers run. Each assignment
     * starts that view's subscriptions.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_eventdetails)
        formView = rootView.findViewById(R.id.recyclerview_eventdetails_form)
        textCreateFollowUp = rootView.findViewById(R.id.textview_eventdetails_create_follow_up)
        textOpenMeeting = rootView.findViewById(R.id.textview_eventdetails_open_meeting)
        iconMoreOptions = rootView.findViewById(R.id.imageview_eventdetails_more_options)
        containerNimbleAttendees = rootView.findViewById(R.id.cardview_eventdetails_nimble_attendees)
        nimbleAttendees = rootView.findViewById(R.id.commentsview_eventdetails_nimble_attendees)
        textShowMoreNimbleAttendees = rootView.findViewById(R.id.textview_eventdetails_show_more_nimble_attendees)
        containerNotNimbleAttendees = rootView.findViewById(R.id.cardview_eventdetails_not_nimble_attendees)
        textShowMoreNotNimbleAttendees = rootView.findViewById(R.id.textview_eventdetails_show_more_not_nimble_attendees)
        notNimbleAttendees = rootView.findViewById(R.id.commentsview_eventdetails_not_nimble_attendees)
        containerMeetingNotes = rootView.findViewById(R.id.cardview_eventdetails_meeting_notes)
        textErrorLoading = rootView.findViewById(R.id.textview_eventdetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_eventdetails_loading)
        // The snackbar, options menu, URL editor and delete dialog own no view property. Each
        // helper subscribes to states once per bindViews call.
        configureNotifications(rootView)
        rootView.context.configureOptionsMenu()
        configureEditMeetingUrlDialog()
        rootView.context.configureRemovingEvent()
    }

    /**
     * The menu comes from the shared add/edit resource. Only its save item is wired, and it is
     * relabelled as Edit.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * Holds the snackbar currently on screen, if any, so a later state, a newer error or onPause
     * can dismiss it.
     */
    private var notificationsError: Snackbar? = null
    /**
     * An indefinite snackbar would otherwise remain after the screen is paused. It is dropped
     * here, and it reappears only when the error value changes again.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * The confirmation dialog belongs to the activity window, so it is dismissed and forgotten
     * when the view is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // The superclass runs first, then the dialog opened by configureRemovingEvent is
        // dismissed.
        super.onDestroy(owner)
        removeEventDialog?.dismiss()
        removeEventDialog = null
    }

    /**
     * The view passed in anchors the snackbar, and its isShown flag decides whether an error is
     * displayed.
     */
    private fun configureNotifications(view: View) {
        // Only a change of error is considered. A DataLoadingError never gets a snackbar, and
        // neither does an error that arrives while the view is not shown. If a snackbar is already
        // visible, a new error replaces it.
        states.distinctUntilChanged { a, b -> a.error == b.error }
                .subscribe {
                    when {
                        it.error == null
                                || it.error is DataLoadingError
                                || !view.isShown -> {
                            notificationsError?.dismiss()
                            notificationsError = null
                        }
                        else -> {
                            notificationsError?.dismiss()
                            // AppError supplies its own message. Any other throwable gets the
                            // generic error string. LENGTH_INDEFINITE keeps it on screen until a
                            // later state, a newer error or onPause dismisses it.
                            notificationsError = Snackbar.make(
                                    view,
                                    when (it.error) {
                                        is AppError -> it.error.messageError
                                        else -> view.resources.getString(R.string.something_went_wrong_error)
                                    },
                                    Snackbar.LENGTH_INDEFINITE
                            )
                            notificationsError!!.show()
                        }
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Declared on Context so the row labels can be read from resources. The bottom list dialog
     * instance is created once here and reused for every show.
     */
    private fun Context.configureOptionsMenu() {
        val dialog = ListBottomDialogFragment()

        // Two rows: editing the join-meeting URL, and delete drawn in the error text colour.
        val adapter = IconedTextAdapter<OptionsMenuItem>().apply {
            acceptItems(
                    listOf(
                            OptionsMenuItem(
                                    ID_MENU_ITEM_EDIT,
                                    text = resources.getString(R.string.edit_join_meeting_url)
                            ),
                            OptionsMenuItem(
                                    ID_MENU_ITEM_DELETE,
                                    text = resources.getString(R.string.delete),
                                    textColor = R.color.cpv_text_error
                            )
                    )
            )
            // Row clicks only report which row was chosen. Whether the dialog closes is left to
            // the next state's optionsMenuVisible.
            setItemClickListener {
                uiEvents.accept(
                        when (it.menuId) {
                            ID_MENU_ITEM_EDIT -> UiEvent.EditMeetingUrlClicked
                            ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                            else -> throw IllegalArgumentException()
                        }
                )
            }
        }
        dialog.setAdapter(adapter)
        dialog.addItemDecoration(
                CommonListPaddingDecoration(
                        horizontal = 16,
                        vertical = 0
                )
        )

        // The isVisible checks stop a second show of an already visible fragment, and stop a
        // dismiss of a dialog that is not showing.
        states.map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe {
                    when (it) {
                        true -> {
                            if (!dialog.isVisible)
                                dialog.show(fragmentManager, TAG_OPTIONS_MENU)
                        }
                        false -> {
                            if (dialog.isVisible)
                                dialog.dismiss()
                        }
                    }
                }
                .addTo(disposeBag)

        // Cancelling must be reported. Otherwise optionsMenuVisible could stay true,
        // distinctUntilChanged would swallow the next true, and the menu could not be opened
        // again.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }

    }

    /**
     * The URL editor dialog is created once. Its save and cancel callbacks become events, and the
     * state alone decides when it is shown.
     */
    private fun configureEditMeetingUrlDialog() {
        val dialog = EditMeetingUrlBottomDialogFragment.newInstance()
        dialog.setListener(object : EditMeetingUrlBottomDialogFragment.Listener {
            override fun onSave(url: String) {
                uiEvents.accept(UiEvent.MeetingUrlChanged(url))
            }

            override fun onCancel() {
                uiEvents.accept(UiEvent.EditMeetingUrlCanceled)
            }
        })

        // A new emission happens when either the visibility flag or the URL changes. The URL is
        // pushed into the dialog before it is shown, so the editor opens with the current value.
        states.distinctUntilChanged { a, b -> a.editMeetingUrlVisible == b.editMeetingUrlVisible && a.meetingUrl == b.meetingUrl }
                .subscribe {
                    dialog.setMeetingUrl(it.meetingUrl)
                    when {
                        it.editMeetingUrlVisible && !dialog.isVisible -> dialog.show(fragmentManager, TAG_EDIT_MEETING_URL)
                        !it.editMeetingUrlVisible && dialog.isVisible -> dialog.dismiss()
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Holds the confirmation dialog while it is showing, so a later false state or onDestroy can
     * dismiss it.
     */
    private var removeEventDialog: AlertDialog? = null
    /**
     * Declared on Context because AlertDialog.Builder(this) needs it. Here that is the root view's
     * context passed from bindViews.
     */
    private fun Context.configureRemovingEvent() {
        states.map { it.wantRemoveEvent }
                .distinctUntilChanged()
                .subscribe {
                    // A true flag opens a fresh dialog unless one is already showing. Every other
                    // emission dismisses and forgets it. The buttons only send events, and closing
                    // relies on wantRemoveEvent later becoming false.
                    when {
                        it && removeEventDialog?.isShowing != true ->
                            removeEventDialog = AlertDialog.Builder(this)
                                    .setTitle(R.string.delete_event)
                                    .setMessage(R.string.delete_event_confirmation_message)
                                    .setPositiveButton(R.string.confirm) { _, _ ->
                                        uiEvents.accept(UiEvent.EventRemovingConfirmed)
                                    }
                                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                                        uiEvents.accept(UiEvent.EventRemovingCanceled)
                                    }
                                    .setOnCancelListener {
                                        // Back press or an outside touch counts as a cancel, so
                                        // the state sees the same event as the negative button.
                                        uiEvents.accept(UiEvent.EventRemovingCanceled)
                                    }
                                    .show()
                        else -> {
                            removeEventDialog?.dismiss()
                            removeEventDialog = null
                        }
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Feeds the title row: the capitalised event name as its text, and a coloured calendar marker
     * as its start drawable.
     */
    internal fun configureNameItem(delegate: TextItemDelegate, context: Context): TextItemDelegate = with(delegate) {

        states.map { it.name.capitalize() }
                .distinctUntilChanged()
                .subscribe { values.accept(it) }
                .addTo(disposeBag)

        // Tints the calendar marker with the calendar colour, falling back to the phone calendar marker
        states.map { it.calendar?.color ?: "" }
                .distinctUntilChanged()
                .subscribe {
                    val drawable = ContextCompat.getDrawable(
                            context,
                            R.drawable.background_calendar_circle
                    )
                    if (drawable != null && it.isNotEmpty()) {
                        // mutate() gives this drawable its own state, so the tint does not carry
                        // over to other uses of the same resource. SRC_IN paints the circle's
                        // shape in the calendar colour.
                        drawable.mutate().setColorFilter(
                                BlendModeColorFilterCompat
                                        .createBlendModeColorFilterCompat(
                                                Color.parseColor("#$it"),
                                                BlendModeCompat.SRC_IN
                                        )
                        )
                        startDrawables.accept(drawable)
                    } else if (phoneEvent) {
                        val phoneDrawable = ContextCompat.getDrawable(
                                context,
                                R.drawable.background_phone_calendar_circle
                        )
                        if (phoneDrawable != null) {
                            startDrawables.accept(phoneDrawable)
                        }
                    }
                }
                .addTo(disposeBag)

        return this
    }


    /**
     * Builds the schedule line from the dates, the all-day flag, the recurrence rule and the
     * calendar. It rebuilds only when one of those five fields changes.
     */
    internal fun configureScheduleDateItem(delegate: TextItemDelegate, context: Context): TextItemDelegate = with(delegate) {

        states.distinctUntilChanged { a, b -> a.startDateTime == b.startDateTime && a.endDateTime == b.endDateTime && a.isAllDayEvent == b.isAllDayEvent && a.recurrenceRule == b.recurrenceRule && a.calendar == b.calendar }
                .map {
                    when {
                        // All-day events use date-only formats. A null from a formatter becomes an
                        // empty string, not the text "null".
                        it.isAllDayEvent -> SpannableStringBuilder().also { scheduleText ->
                            when {
                                // Equal start and end strings mean a single-day event, shown once
                                // in the full-day format. Otherwise a short start date and the end
                                // date are joined by an em dash.
                                it.startDateTime == it.endDateTime -> scheduleText.append(formatDateFullDayAllDayEvent(it.startDateTime) ?: "")
                                else -> {
                                    scheduleText.append(formatShortDateAllDayEvent(it.startDateTime) ?: "")
                                    scheduleText.append(" — ")
                                    scheduleText.append(formatDateAllDayEvent(it.endDateTime) ?: "")
                                }
                            }
                            // The recurrence frequency fills the repeats-every template, and the
                            // result is lowercased because it follows a comma.
                            it.recurrenceRule?.frequency?.let {
                                scheduleText.append(", ${context.getString(R.string.repeats_every_template, it).lowercase()}")
                            }
                            it.calendar?.let { calendar ->
                                scheduleText.append(", ${context.getString(R.string.via)} ")
                                // Kotlin evaluates arguments left to right, so the span start is
                                // read before calendar.name is appended and the end after. With 20
                                // characters so far and name "Work", the bold span covers 20 to
                                // 24.
                                scheduleText.setSpan(
                                        StyleSpan(android.graphics.Typeface.BOLD),
                                        scheduleText.length,
                                        scheduleText.append(calendar.name).length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        else -> SpannableStringBuilder().also { scheduleText ->
                            scheduleText.append(formatDateTimeFullDay(it.startDateTime) ?: "")
                            // An unparsable date falls back to the current time, so the same-day
                            // check still has two numbers to compare.
                            val start = (parseDateTime(it.startDateTime) ?: Date()).time
                            val end = (parseDateTime(it.endDateTime) ?: Date()).time
                            // On the same day only the end time follows the dash. Across days the
                            // full end date and time are shown. An empty or null formatted end
                            // leaves out the dash.
                            if (isSameDay(start, end)) {
                                formatTime(it.endDateTime)?.takeIf { it.isNotEmpty() }?.let {
                                    scheduleText.append(" — $it")
                                }
                            } else {
                                formatDateTime(it.endDateTime)?.takeIf { it.isNotEmpty() }?.let {
                                    scheduleText.append(" — $it")
                                }
                            }
                            it.recurrenceRule?.frequency?.let {
                                scheduleText.append(", ${context.getString(R.string.repeats_every_template, it).lowercase()}")
                            }
                            it.calendar?.let { calendar ->
                                scheduleText.append(", ${context.getString(R.string.via)} ")
                                scheduleText.setSpan(
                                        StyleSpan(android.graphics.Typeface.BOLD),
                                        scheduleText.length,
                                        scheduleText.append(calendar.name).length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
                }
                .map { SpannedString(it) }
                .subscribe { values.accept(it) }
                .addTo(disposeBag)

        return this
    }

    internal fun configureDescriptionItem(delegate: TextItemDelegate): TextItemDelegate = with(delegate) {
        states.map { it.description }
                .distinctUntilChanged()
                .subscribe { values.accept(it) }
                .addTo(disposeBag)
        return this
    }

    /**
     * Produces "<owner in bold> created this event", three spaces, then the relative creation
     * time. It rebuilds only when the creation time or the owner changes.
     */
    internal fun configureCreatedItem(delegate: TextItemDelegate, context: Context): TextItemDelegate = with(delegate) {
        states.distinctUntilChanged { a, b ->
            a.createdDateTime == b.createdDateTime && a.owner == b.owner
        }
                .map {
                    SpannableStringBuilder().also { createdText ->
                        it.owner?.name?.let {
                            // An owner with an empty or missing name adds nothing, so the row then
                            // starts with the relative time.
                            if (it.isNotEmpty()) {
                                createdText.setSpan(
                                        StyleSpan(android.graphics.Typeface.BOLD),
                                        createdText.length,
                                        createdText.append(it).length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                createdText.append(" ")
                                createdText.append(context.getString(R.string.created_this_event))
                                createdText.append("   ")
                            }
                        }
                        // A blank creation time is skipped, so formatTimeAgo only receives
                        // non-empty strings. With both parts empty, the row gets an empty text.
                        it.createdDateTime.let { if (it.isNotEmpty()) it else null }?.let {
                            createdText.append(formatTimeAgo(it))
                        }
                    }
                }
                .map { SpannedString(it) }
                .subscribe { values.accept(it) }
                .addTo(disposeBag)
        return this
    }

    /**
     * Both kinds of deal share one list. Clicks are told apart by which stream fires, and each
     * forwards the clicked item's activityId.
     */
    internal fun configureDealsItem(delegate: DealsItemDelegate): DealsItemDelegate = with(delegate) {
        clicks.map { UiEvent.ShowDealClicked(it.activityId) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        clicksNew.map { UiEvent.ShowNewDealClicked(it.activityId) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        states.distinctUntilChanged { a, b -> a.deals == b.deals && a.newDeals == b.newDeals }
                .map {
                    // Each entry is a pair with exactly one side set: existing deals come first as
                    // (deal, null), then new deals as (null, newDeal). For two deals and one new
                    // deal this gives three entries, in that order.
                    it.deals.map { it to null } + it.newDeals.map { null to it }
                }
                .subscribe(values)
                .addTo(disposeBag)
        return this
    }

    /**
     * A click on the value emits the clicked string as the location to show, and the row's text is
     * the event's location.
     */
    internal fun configureLocationItem(delegate: TextItemDelegate): TextItemDelegate = with(delegate) {
        valueClicks.map { UiEvent.ShowLocationClicked(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        states.map { it.location }
                .distinctUntilChanged()
                .subscribe { values.accept(it) }
                .addTo(disposeBag)
        return this
    }
}
