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
 * Binds ViewModel states to the event-details screen and emits UiEvents. phoneEvent selects the
 * phone-calendar marker when the calendar has no colour.
 */
class EventDetailsView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager,
        val phoneEvent: Boolean
) : MviCoreView<EventDetailsView.UiEvent, EventDetailsView.ViewModel>(), HasMenu {

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object EditClicked : UiEvent()
        object CreateFollowUpClicked : UiEvent()
        object MeetingNotesClicked : UiEvent()
        object OpenMeetingClicked : UiEvent()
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
     * Date fields are strings formatted by the datetime helpers. An empty createdDateTime removes
     * the created row. isLoading and isLoadingError gate most of the views.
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
     * The ids identify options-menu rows in the click handler. The tags name the bottom sheets in
     * the FragmentManager.
     */
    private companion object {
        private const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        private const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        private const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        private const val TAG_EDIT_MEETING_URL = "tag:edit_meeting_url"
    }

    /**
     * Registering the toolbar as the support action bar routes the options menu and navigation
     * clicks through it.
     */
    private var toolbar: Toolbar by lifecycleAware { value ->
        activity.setSupportActionBar(value)
        value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Any item id other than menuitem_save throws inside map. retry() then resubscribes, so an
        // unexpected id is dropped instead of ending the click stream for good.
        value.itemClicks()
                .map {
                    when (it.itemId) {
                        R.id.menuitem_save -> UiEvent.EditClicked
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var menuItemSave: MenuItem by lifecycleAware { value ->

        value.setTitle(R.string.edit)

        // The edit action is hidden while loading and after a load error.
        states.map { it.isLoading || it.isLoadingError }
                .distinctUntilChanged()
                .subscribe { value.isVisible = !it }
                .addTo(disposeBag)

    }

    private var formView: RecyclerView by lifecycleAware { value ->
        value.removeItemDecorations()
        value.addItemDecoration(FormListPaddingDecoration)
        val adapter = FormAdapter().apply { addTo(disposeBag) }
        // Only the listed fields trigger a rebuild of the form rows. Attendee lists, meeting notes
        // and the dialog and show-more flags are left out, so toggling them does not rebuild the
        // form.
        states
                .distinctUntilChanged { a, b ->
                    a.name == b.name && a.calendar == b.calendar && a.description == b.description
                            && a.owner == b.owner && a.createdDateTime == b.createdDateTime && a.startDateTime == b.startDateTime
                            && a.endDateTime == b.endDateTime && a.isAllDayEvent == b.isAllDayEvent && a.recurrenceRule == b.recurrenceRule
                            && a.meetingUrl == b.meetingUrl
                            && a.deals == b.deals && a.newDeals == b.newDeals && a.wantRemoveEvent == b.wantRemoveEvent
                            && a.isLoading == b.isLoading && a.isLoadingError == b.isLoadingError && a.error == b.error
                }
                // Rebuilds the form rows from the current event state
                .subscribe {
                    adapter.update {

                        // The top tag row is always present, even while loading.
                        item { ItemTag(ItemTagDelegate.ID) }

                        // While loading, a progress row takes the place of the name row.
                        item {
                            when (it.isLoading) {
                                true -> ItemProgress(ItemProgressDelegate.ID)
                                else -> ItemTextName(
                                        id = TextItemDelegate.ID_NAME,
                                        shouldTrimText = false,
                                        textColorAttrId = R.attr.cpv_text_primary,
                                        valueClickColorAttrId = R.attr.cpv_text_interactive
                                )
                                        .configureNameItem(value.context)
                            }
                        }
                        // The schedule row yields null while loading.
                        item {
                            when (it.isLoading) {
                                true -> null
                                else -> ItemIconedText(
                                        id = IconedTextItemDelegate.ID_SCHEDULE,
                                        icon = IconedTextItemDelegate.Icon.TIME,
                                        initialTextColorAttrId = R.attr.cpv_text_primary,
                                        initialValueClickColorAttrId = R.attr.cpv_text_interactive,
                                        textGravity = Gravity.START
                                )
                                        .configureScheduleDateItem(value.context)
                            }
                        }
                        item {
                            when (it.location.isBlank()) {
                                true -> null
                                else -> ItemIconedText(
                                        id = IconedTextItemDelegate.ID_LOCATION,
                                        icon = IconedTextItemDelegate.Icon.MAP_PIN,
                                        iconClickEnabled = true,
                                        initialTextColorAttrId = R.attr.cpv_text_primary,
                                        initialValueClickColorAttrId = R.attr.cpv_text_interactive,
                                        textGravity = Gravity.START
                                )
                                        .configureLocationItem()
                            }
                        }
                        item {
                            // The description row is also kept when only the creation date is
                            // present, so an empty description can still produce a row.
                            when (it.description.isNotBlank() || it.createdDateTime.isNotBlank()) {
                                true -> ItemTextDescription(
                                        id = TextItemDelegate.ID_DESCRIPTION,
                                        shouldTrimText = false
                                ).configureDescriptionItem()
                                else -> null
                            }
                        }
                        item {
                            when (it.createdDateTime.isBlank()) {
                                true -> null
                                else -> ItemTextHint(
                                        id = TextItemDelegate.ID_CREATED,
                                        shouldTrimText = false,
                                        textColorAttrId = R.attr.cpv_text_interactive
                                )
                                        .configureCreatedItem(value.context)
                            }
                        }

                        // The top and bottom deal tags bracket the deal rows only when at least
                        // one deal or new deal exists.
                        val hasDealItems = it.deals.isNotEmpty() || it.newDeals.isNotEmpty()
                        item {
                            when (hasDealItems) {
                                false -> null
                                else -> ItemTag(DealsItemDelegate.ID_TOP_TAG)
                            }
                        }

                        it.deals.forEachIndexed { i, deal ->
                            item {
                                ItemDeal(
                                        id = deal.let { it.title + it.amount.toString() + it.stageLabel },
                                        initialValueClickColorAttrId = R.attr.cpv_text_interactive,
                                        iconClickEnabled = false
                                ).configureDealsItem()
                            }
                            // A divider goes after every deal except the last. With 3 deals,
                            // indices 0 and 1 get one and index 2 does not. The null branch adds
                            // nothing.
                            when (i < it.deals.lastIndex) {
                                false -> null
                                else -> item {
                                    ItemDivider(
                                            id = DividerItemDelegate.ID_DEFAULT,
                                            dividerStartOffset = value.context.resources.getDimension(R.dimen.common_size_24).toInt(),
                                            dividerThickness = 2
                                    )
                                }
                            }
                        }

                        // Separates the existing deals from the new deals. It is added whenever
                        // there are new deals, even when the deals list is empty.
                        item {
                            when (it.newDeals.isEmpty()) {
                                false -> ItemDivider(
                                        id = DividerItemDelegate.ID_DEFAULT,
                                        dividerStartOffset = value.context.resources.getDimension(R.dimen.common_size_24).toInt(),
                                        dividerThickness = 2
                                )
                                else -> null
                            }
                        }

                        it.newDeals.forEachIndexed { i, newDeal ->
                            item {
                                ItemNewDeal(
                                        id = newDeal.let { it.title + it.amount.toString() },
                                        initialValueClickColorAttrId = R.attr.cpv_text_interactive,
                                        iconClickEnabled = false
                                ).configureDealsItem()
                            }
                            // A divider goes between new deals, never after the last one.
                            when (i < it.newDeals.lastIndex) {
                                false -> null
                                else -> item {
                                    ItemDivider(
                                            id = DividerItemDelegate.ID_DEFAULT,
                                            dividerStartOffset = value.context.resources.getDimension(R.dimen.common_size_24).toInt(),
                                            dividerThickness = 2
                                    )
                                }
                            }
                        }

                        item {
                            when (hasDealItems) {
                                false -> null
                                else -> ItemTag(DealsItemDelegate.ID_BOTTOM_TAG)
                            }
                        }
                    }
                }
                .addTo(disposeBag)
        value.adapter = adapter
    }

    private var textCreateFollowUp: TextView by lifecycleAware { value ->
        value.clicks()
                .map { UiEvent.CreateFollowUpClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var textOpenMeeting: TextView by lifecycleAware { value ->
        states.map { !it.meetingUrl.isNullOrBlank() && !it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

        states.map {
            // Mirrors the visibility condition above.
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
     * Options are disabled until the event has loaded without error.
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
     * Only loading hides the card. A load error alone does not.
     */
    private var containerNimbleAttendees: View by lifecycleAware { value ->
        states.map { !it.nimbleAttendee.isNullOrEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

    private var textShowMoreNimbleAttendees: TextView by lifecycleAware { value ->
        states.map {
            !it.nimbleAttendee.isNullOrEmpty()
                    && it.showMoreNimbleAttendeeVisible
                    && !it.isLoading
        }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)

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

    /**
     * Only loading hides the card. A load error alone does not.
     */
    private var containerNotNimbleAttendees: View by lifecycleAware { value ->
        states.map { !it.notNimbleAttendee.isNullOrEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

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

    /**
     * Redraws when the list or the loading flags change. Listeners are set again on each redraw.
     */
    private var nimbleAttendees: AttendeesView by lifecycleAware { value ->
        states.distinctUntilChanged { a, b -> a.nimbleAttendee == b.nimbleAttendee && a.isLoading == b.isLoading && a.isLoadingError == b.isLoadingError }
                .subscribe {
                    value.setAttendees(it.nimbleAttendee.map {
                        // Each row is picture, name or email, and a localized role label.
                        Triple(it.picture, it.nameOrEmail, L10n.role(value.context, it.role))
                    })
                    value.setIconClickListener {
                        // An icon tap reports the value handed back by AttendeesView as the email
                        // for the live profile.
                        uiEvents.accept(UiEvent.ShowLiveProfileClicked(it))
                    }
                    value.setNameClicks { _, contactId -> uiEvents.accept(UiEvent.ShowContactClicked(contactId)) }
                }
                .addTo(disposeBag)
    }

    private var notNimbleAttendees: AttendeesView by lifecycleAware { value ->
        states.distinctUntilChanged { a, b -> a.notNimbleAttendee == b.notNimbleAttendee && a.isLoading == b.isLoading && a.isLoadingError == b.isLoadingError }
                .subscribe {
                    value.setAttendees(it.notNimbleAttendee.map {
                        // Attendees outside Nimble get no picture. Their icon clicks are cleared
                        // and name clicks do nothing.
                        Triple(null, it.nameOrEmail, L10n.role(value.context, it.role))
                    })
                    value.setIconClickListener(null)
                    value.setNameClicks { _, _ -> }
                }
                .addTo(disposeBag)
    }

    private var textErrorLoading: TextView by lifecycleAware { value ->
        states.map { it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }

    /**
     * Without notes, or while loading or after a load error, the card is disabled rather than
     * hidden. A disabled view does not deliver click events.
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
     * The progress group is shown only while loading and without a load error.
     */
    private var groupProgress: Group by lifecycleAware { value ->
        states.map { it.isLoading && !it.isLoadingError }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
    }


    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_event_details, container, false)

    /**
     * Each assignment runs that view's lifecycleAware setup, which subscribes it to states and
     * wires its events.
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
        configureNotifications(rootView)
        rootView.context.configureOptionsMenu()
        configureEditMeetingUrlDialog()
        rootView.context.configureRemovingEvent()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // R.menu.menu_add_edit supplies menuitem_save, which is retitled to edit and mapped to
        // EditClicked.
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    private var notificationsError: Snackbar? = null
    /**
     * The snackbar is indefinite, so it is dismissed and forgotten on pause. Otherwise it would
     * stay over the screen after leaving it.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only a change of error is considered. A DataLoadingError never gets a snackbar, and
        // neither does an error that arrives while the view is not shown. If a snackbar is already
        // visible, a new error dismisses it rather than replacing it.
        states.distinctUntilChanged { a, b -> a.error == b.error }
                .subscribe {
                    when {
                        it.error == null
                                || it.error is DataLoadingError
                                || !view.isShown ||
                                notificationsError.isShowing() -> {
                            notificationsError?.dismiss()
                            notificationsError = null
                        }
                        else -> {
                            notificationsError = Snackbar.make(
                                    view,
                                    when (it.error) {
                                        is AppError -> it.error.messageError
                                        else -> view.resources.getString(R.string.something_went_wrong_error)
                                    },
                                    Snackbar.LENGTH_INDEFINITE
                            )
                            // Non-null here because it was assigned on the previous statement.
                            notificationsError!!.show()
                        }
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Null-safe check, so a never-created or cleared snackbar counts as not showing.
     */
    private fun Snackbar?.isShowing() = this != null && this.isShown

    private fun Context.configureOptionsMenu() {
        // One sheet instance is created per bind and reused for every show and dismiss.
        val dialog = ListBottomDialogFragment()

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
            // Only the two ids listed above are handled. Any other id throws.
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

        // distinctUntilChanged only lets a new true through after a false. If the user closes the
        // sheet, the cancel event below is what lets the state drop to false, so the sheet can be
        // opened again.
        states.map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe {
                    when (it) {
                        true -> {
                            // The visibility check avoids showing the same fragment twice or
                            // dismissing one that is not shown.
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

        // Reports a user dismissal so optionsMenuVisible can return to false. Without it, the
        // state stays true and the sheet cannot be shown again.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }

    }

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

        states.distinctUntilChanged { a, b -> a.editMeetingUrlVisible == b.editMeetingUrlVisible && a.meetingUrl == b.meetingUrl }
                .subscribe {
                    dialog.setMeetingUrl(it.meetingUrl)
                    when {
                        // The current URL is pushed into the dialog before it is shown. The dialog
                        // is shown or dismissed only when its visibility differs from the state.
                        it.editMeetingUrlVisible && !dialog.isVisible -> dialog.show(fragmentManager, TAG_EDIT_MEETING_URL)
                        !it.editMeetingUrlVisible && dialog.isVisible -> dialog.dismiss()
                    }
                }
                .addTo(disposeBag)
    }

    private var removeEventDialog: AlertDialog? = null
    private fun Context.configureRemovingEvent() {
        states.map { it.wantRemoveEvent }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        // Positive, negative and back/outside cancel each report a result, so
                        // wantRemoveEvent can be cleared. A false state dismisses and forgets the
                        // dialog.
                        it && !removeEventDialog.isShowing() ->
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

    private fun TextItemDelegate.configureNameItem(context: Context): TextItemDelegate {

        // capitalize() changes only the first character.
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
                        // mutate() keeps the tint from leaking into other users of the same
                        // drawable resource.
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


    private fun TextItemDelegate.configureScheduleDateItem(context: Context): TextItemDelegate {

        states.distinctUntilChanged { a, b -> a.startDateTime == b.startDateTime && a.endDateTime == b.endDateTime && a.isAllDayEvent == b.isAllDayEvent && a.recurrenceRule == b.recurrenceRule && a.calendar == b.calendar }
                .map {
                    when {
                        it.isAllDayEvent -> SpannableStringBuilder().also { scheduleText ->
                            when {
                                // An all-day event whose start equals its end shows a single full
                                // date. Otherwise it shows a short start date, an em dash and the
                                // end date.
                                it.startDateTime == it.endDateTime -> scheduleText.append(it.startDateTime.formatDateFullDayAllDayEvent() ?: "")
                                else -> {
                                    scheduleText.append(it.startDateTime.formatShortDateAllDayEvent() ?: "")
                                    scheduleText.append(" — ")
                                    scheduleText.append(it.endDateTime.formatDateAllDayEvent() ?: "")
                                }
                            }
                            // Appends ", repeats every <frequency>" in lower case, only when a
                            // rule with a frequency exists.
                            it.recurrenceRule?.frequency?.let {
                                scheduleText.append(", ${context.getString(R.string.repeats_every_template, it).toLowerCase()}")
                            }
                            it.calendar?.let { calendar ->
                                scheduleText.append(", ${context.getString(R.string.via)} ")
                                // Arguments are evaluated left to right, so the span start is the
                                // length before the calendar name is appended and the end is the
                                // length after it. The bold span therefore covers exactly the
                                // name. For example, text of length 16 plus the name "Work" gives
                                // a span of 16..20.
                                scheduleText.setSpan(
                                        StyleSpan(android.graphics.Typeface.BOLD),
                                        scheduleText.length,
                                        scheduleText.append(calendar.name).length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        else -> SpannableStringBuilder().also { scheduleText ->
                            scheduleText.append(it.startDateTime.formatDateTimeFullDay() ?: "")
                            // A date that fails to parse falls back to the current time. Two
                            // unparsable dates therefore count as the same day, and only the end
                            // time is appended.
                            val start = (it.startDateTime.parseDateTime() ?: Date()).time
                            val end = (it.endDateTime.parseDateTime() ?: Date()).time
                            // A same-day event shows the end as a time only, e.g. "… 10:00 —
                            // 11:00". Otherwise the end gets its full date and time.
                            if (start.isSameDay(end)) {
                                it.endDateTime.formatTime()?.takeIf { it.isNotEmpty() }?.let {
                                    scheduleText.append(" — $it")
                                }
                            } else {
                                it.endDateTime.formatDateTime()?.takeIf { it.isNotEmpty() }?.let {
                                    scheduleText.append(" — $it")
                                }
                            }
                            it.recurrenceRule?.frequency?.let {
                                scheduleText.append(", ${context.getString(R.string.repeats_every_template, it).toLowerCase()}")
                            }
                            it.calendar?.let { calendar ->
                                scheduleText.append(", ${context.getString(R.string.via)} ")
                                // As in the all-day branch, the span start is read before the
                                // append and the end after it, so only the calendar name is
                                // bolded.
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

    private fun TextItemDelegate.configureDescriptionItem(): TextItemDelegate {
        states.map { it.description }
                .distinctUntilChanged()
                .subscribe { values.accept(it) }
                .addTo(disposeBag)
        return this
    }

    private fun TextItemDelegate.configureCreatedItem(context: Context): TextItemDelegate {
        states.distinctUntilChanged { a, b ->
            a.createdDateTime == b.createdDateTime && a.owner == b.owner
        }
                .map {
                    // Builds "<bold owner> created this event   <time ago>". The owner part is
                    // skipped when the name is null or empty, and the time part is skipped when
                    // createdDateTime is empty.
                    SpannableStringBuilder().also { createdText ->
                        it.owner?.name?.let {
                            if (it.isNotEmpty()) {
                                // The start is read before the owner name is appended and the end
                                // after it, so only the name is bold. The following " " and the
                                // template text are appended outside the span.
                                createdText.setSpan(
                                        StyleSpan(android.graphics.Typeface.BOLD),
                                        createdText.length,
                                        createdText.append(it).length,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                createdText.append(" ")
                                createdText.append(context.getString(R.string.created_this_event))
                                // Three spaces separate the owner sentence from the relative time.
                                createdText.append("   ")
                            }
                        }
                        it.createdDateTime.let { if (it.isNotEmpty()) it else null }?.let {
                            createdText.append(it.formatTimeAgo())
                        }
                    }
                }
                .map { SpannedString(it) }
                .subscribe { values.accept(it) }
                .addTo(disposeBag)
        return this
    }

    private fun DealsItemDelegate.configureDealsItem(): DealsItemDelegate {
        clicks.map { UiEvent.ShowDealClicked(it.activityId) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        clicksNew.map { UiEvent.ShowNewDealClicked(it.activityId) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        states.distinctUntilChanged { a, b -> a.deals == b.deals && a.newDeals == b.newDeals }
                .map {
                    // Existing deals come first as (deal, null) pairs, then new deals as (null,
                    // newDeal) pairs. Exactly one side of each pair is set.
                    it.deals.map { it to null } + it.newDeals.map { null to it }
                }
                .subscribe(values)
                .addTo(disposeBag)
        return this
    }

    private fun TextItemDelegate.configureLocationItem(): TextItemDelegate {
        // Tapping the location value emits the location text itself.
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
