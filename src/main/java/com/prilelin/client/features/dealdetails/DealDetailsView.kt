/*
 * Renders a deal's details screen from a stream of ViewModel states and turns the user's taps into
 * UiEvent values on uiEvents. The root view comes from createView, and bindViews finds each child
 * view there and assigns it to a notNull-delegated property. Each assignment runs that property's
 * setup block, which subscribes to states or wires clicks and adds the subscription to disposeBag.
 * bindViews then builds the snackbar, the options menu, the won and lost reason dialogs and the
 * schedule and log activity menus. Each part reads only the state fields it draws, through map or
 * distinctUntilChanged, and the bottom dialogs are shown or dismissed from boolean flags in the
 * state, with their picks and cancels sent back as events.
 */
package com.prilelin.client.features.dealdetails

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.getActivityLogoResourceId
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.setAllOnClickListener
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.platform.ui.LostDealReasonBottomDialog
import com.prilelin.client.common.platform.ui.WonDealReasonBottomDialog
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ShortContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

/**
 * The activity receives the toolbar as its support action bar, and fragmentManager hosts every
 * bottom dialog this view shows, each under its own tag from the companion object.
 */
class DealDetailsView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<DealDetailsView.UiEvent, DealDetailsView.ViewModel>(), HasMenu {

    /**
     * Each reason dialog field holds the dialog only while it is shown and is reset to null when
     * it is dismissed, so a null value means none is on screen.
     */
    private var wonDealReasonBottomDialog: WonDealReasonBottomDialog? = null
    private var lostDealReasonBottomDialog: LostDealReasonBottomDialog? = null
    /**
     * Holds the snackbar that is on screen so the next error, a cleared error or onPause can
     * dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning the toolbar makes it the support action bar and starts two click streams, so it
     * has to be assigned only once per root view or every click is sent twice.
     */
    private var toolbar by notNull<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // retry resubscribes after any error from OptionsMenuMapper, so one menu item that fails
        // to map does not end the item-click stream for the rest of the screen.
        it.itemClicks()
            .map(OptionsMenuMapper)
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Sets up the form list. The first subscription puts the skeleton layout back whenever the
     * error changes, and FormBinder then lays out the real rows.
     */
    private var formView by notNull<RecyclerView> {
        // Existing decorations are removed first so that binding the list again does not stack
        // FormListPaddingDecoration twice.
        it.removeItemDecorations()
        it.addItemDecoration(FormListPaddingDecoration)

        val adapter = FormAdapter()
        // The adapter is added to disposeBag, so it is disposed together with the state
        // subscriptions that feed it.
        adapter.addTo(disposeBag)
        states
            .distinctUntilChanged { a, b -> a.error == b.error }
            .subscribe { adapter.submit(it, R.layout.recyclerview_item_dealdetails_form_skeleton) }
            .addTo(disposeBag)
        // FormBinder lays out the deal's rows in place of the skeleton, again whenever the
        // description, the related contacts or the error change.
        states
            .distinctUntilChanged { a, b -> DescriptionAndContactsEquality(a, b) && a.error == b.error }
            .subscribe(FormBinder(adapter, this, it))
            .addTo(disposeBag)
        // The adapter is attached only after both subscriptions exist, so the list never shows an
        // adapter that has no rows and no skeleton.
        it.adapter = adapter
    }

    private var addNoteGroup by notNull<Group> {
        it.setAllOnClickListener(View.OnClickListener { uiEvents.accept(UiEvent.AddNoteClicked) })
    }

    private var scheduleActivityGroup by notNull<Group> {
        it.setAllOnClickListener(View.OnClickListener { uiEvents.accept(UiEvent.ScheduleActivityClicked) })
    }

    private var logActivityGroup by notNull<Group> {
        it.setAllOnClickListener(View.OnClickListener { uiEvents.accept(UiEvent.LogActivityClicked) })
    }

    private var sendMessageGroup by notNull<Group> {
        it.setAllOnClickListener(View.OnClickListener { uiEvents.accept(UiEvent.SendEmailClicked) })
    }

    /**
     * The error text is visible only while isLoadingError is true. RxBinding's visibility consumer
     * hides the view with GONE when the value is false.
     */
    private var textErrorLoading by notNull<TextView> {
        states
            .map { it.isLoadingError }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress group follows isLoading in the same way, and distinctUntilChanged skips states
     * where the flag did not change.
     */
    private var groupProgress by notNull<Group> {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * Inflates the layout without attaching it to the container. bindViews later looks up its
     * child ids in this view.
     */
    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        return inflater.inflate(R.layout.fragment_deal_details,
            container,
            false)
    }

    /**
     * Must receive the view from createView, because every lookup below expects these ids to be
     * present. Any null result fails at that property's first read.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_dealdetails)
        formView = rootView.findViewById(R.id.recyclerview_dealdetails_form)
        addNoteGroup = rootView.findViewById(R.id.group_dealdetails_note)
        scheduleActivityGroup = rootView.findViewById(R.id.group_dealdetails_schedule)
        logActivityGroup = rootView.findViewById(R.id.group_dealdetails_log)
        sendMessageGroup = rootView.findViewById(R.id.group_dealdetails_message)
        textErrorLoading = rootView.findViewById(R.id.textview_dealdetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_dealdetails_loading)

        // The configure steps come after the property assignments, though none of them reads those
        // properties. Each one adds its own subscriptions to disposeBag.
        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
        configureWonReasonDialog()
        configureLostReasonDialog()
        configureScheduleActivityMenu(rootView, rootView.context)
        configureLogActivityMenu(rootView, rootView.context)
    }

    /**
     * Inflates the toolbar menu whose item clicks the toolbar setup block maps into events.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    /**
     * Dismisses the indefinite snackbar when the screen pauses. configureNotifications filters out
     * repeated errors, so the same error still in the state will not show again after resume; only
     * a different error shows a new snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * A snackbar is shown only for errors that are not DataLoadingError, and only while the root
     * view is shown; a new error replaces the one on screen. In every other case (no error, a
     * loading error or a hidden view) the current snackbar is dismissed and forgotten.
     */
    private fun configureNotifications(view: View) {
        // Only a change in the error field reaches this block, so states that differ in other
        // fields leave the snackbar as it is.
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { model ->
                model.error?.let { error ->
                    if (error !is DataLoadingError && view.isShown) {
                        // Messages from AppError are shown as is. Any other error gets the generic
                        // something_went_wrong_error string.
                        val messageError = if (error is AppError)
                            error.messageError
                        else
                            view.resources.getString(R.string.something_went_wrong_error)

                        // The old snackbar is dismissed before the new one is made, so at most one
                        // error snackbar is on screen.
                        notificationsError?.dismiss()
                        notificationsError = Snackbar.make(
                            view,
                            messageError,
                            Snackbar.LENGTH_INDEFINITE
                        ).apply {
                            show()
                        }
                        // Returns early so the shared dismissal code below does not clear the
                        // snackbar that was just shown.
                        return@subscribe
                    }
                }

                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the options bottom sheet once. Its items change with the deal status and it opens or
     * closes with optionsMenuVisible.
     */
    private fun configureOptionsMenu(context: Context) {
        val optionsDialog = ListBottomDialogFragment()

        // The item list is rebuilt only when status changes. For example, Active gives Edit, Won,
        // Lost and Delete; Won or Lost gives Edit, Reopen and Delete; any other status gives only
        // Edit and Delete.
        val optionsAdapter = IconedTextAdapter<OptionsMenuItem>()
        states
            .distinctUntilChanged { state, newState -> state.status == newState.status }
            .subscribe { model ->
                val items = mutableListOf<OptionsMenuItem>()
                items.add(
                    OptionsMenuItem(
                        ID_MENU_ITEM_EDIT,
                        text = context.resources.getString(R.string.edit)
                    )
                )

                if (model.status == DealStatusType.Won || model.status == DealStatusType.Lost) {
                    items.add(
                        OptionsMenuItem(
                            ID_MENU_ITEM_REOPEN,
                            text = context.resources.getString(R.string.reopen)
                        )
                    )
                } else if (model.status == DealStatusType.Active) {
                    items.add(
                        OptionsMenuItem(
                            ID_MENU_ITEM_WON,
                            text = context.resources.getString(R.string.won)
                        )
                    )
                    items.add(
                        OptionsMenuItem(
                            ID_MENU_ITEM_LOST,
                            text = context.resources.getString(R.string.lost)
                        )
                    )
                }

                // Delete always comes last and uses the error text colour.
                items.add(
                    OptionsMenuItem(
                        ID_MENU_ITEM_DELETE,
                        text = context.resources.getString(R.string.delete),
                        textColor = R.color.cpv_text_error
                    )
                )

                // The adapter gets the whole new list and is told everything changed, so no item
                // diffing is done here.
                optionsAdapter.acceptItems(items)
                optionsAdapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // Maps the tapped item's menuId back to an event. An id not built above throws
        // IllegalArgumentException inside the click listener.
        optionsAdapter.setItemClickListener {
            uiEvents.accept(
                when(it.menuId) {
                    ID_MENU_ITEM_EDIT -> UiEvent.EditClicked
                    ID_MENU_ITEM_REOPEN -> UiEvent.ReopenClicked
                    ID_MENU_ITEM_WON -> UiEvent.WonClicked
                    ID_MENU_ITEM_LOST -> UiEvent.LostClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                    else -> throw IllegalArgumentException()
                }
            )
        }

        optionsDialog.setAdapter(optionsAdapter)
        // Adds 16 of padding on one axis and 0 on the other, using the same decoration as both
        // activity menus.
        optionsDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // The isVisible checks mean a dialog already shown is not shown again and a hidden one is
        // not dismissed. distinctUntilChanged passes only real changes of the flag.
        states
            .map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !optionsDialog.isVisible) {
                    optionsDialog.show(fragmentManager, TAG_OPTIONS_MENU)
                } else if (!visible && optionsDialog.isVisible) {
                    optionsDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // When the user dismisses the sheet, the view sends OptionsMenuCanceled, and the state
        // decides whether optionsMenuVisible turns false.
        optionsDialog.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }
    }

    /**
     * Binds a form text row to the deal name and capitalizes its first letter. Like the other
     * configure item methods, it returns the same delegate and adds one subscription to disposeBag
     * per call.
     */
    fun configureNameItem(
        item: TextItemDelegate
    ): TextItemDelegate {
        states
            .map { it.name.capitalize() }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Binds the user row to the assignee's name and avatar. It emits again only when that pair
     * changes.
     */
    fun configureAssignedToItem(
        item: UserItemDelegate
    ): UserItemDelegate {
        // With no assignee, the item gets an empty name and an empty avatar URL.
        states
            .map { (it.assignedTo?.fullName ?: "") to it.assignedTo?.avatarUrl.orEmpty() }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Binds the description text row. An empty description is passed on as is.
     */
    fun configureDescriptionItem(
        item: TextItemDelegate
    ): TextItemDelegate {
        states
            .map { it.description }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Builds the styled summary text, for example a bold "$12,500.5, " followed by the probability
     * text, then a new line with the bold stage label and its "since" date. It rebuilds only when
     * the amount, the probability or the stage changes.
     */
    fun configureDealDetailsItem(
        item: TextItemDelegate,
        context: Context
    ): TextItemDelegate {
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.amount == newState.amount
                        && currentState.probability == newState.probability
                        && currentState.stage == newState.stage
            }
            .map { state ->
                val spannable = SpannableStringBuilder()

                // An empty amount leaves out the price and its trailing comma. Any other value is
                // parsed by BigDecimal, so text that is not a number throws inside this map.
                state.amount
                    .takeIf { it.isNotEmpty() }
                    ?.let { amount ->
                        val startSpan = spannable.length
                        // The amount is formatted with US grouping and a fixed dollar sign. For
                        // example, "12500.5" becomes "$12,500.5", because NumberFormat's default
                        // keeps up to three fraction digits.
                        spannable.append(
                            "$" + NumberFormat.getInstance(Locale.US).format(
                                BigDecimal(
                                    amount
                                )
                            )
                        )
                        // Only the span from startSpan to the current end is bold, so the price is
                        // bold and the ", " appended next is not.
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            startSpan,
                            spannable.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        spannable.append(", ")
                    }

                // The probability is always included, even when the amount and the stage are
                // missing.
                spannable.append(
                    context.getString(
                        R.string.probability_template,
                        state.probability
                    )
                )

                // A null stage drops the whole second line. A created date that formatDate cannot
                // format leaves the "since" template with an empty argument.
                state.stage?.let { stage ->
                    spannable.append("\n")
                    val startSpan = spannable.length
                    spannable.append(
                        stage.label
                    )
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startSpan,
                        spannable.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    spannable.append(
                        " ${context.getString(
                            R.string.stage_since_template,
                            formatDate(state.stage.created) ?: ""
                        )}"
                    )
                }

                // Copies the builder into an immutable SpannedString, so the value emitted is not
                // changed by later edits.
                SpannedString(spannable)
            }
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Picks one date for the row. A non-empty closedDate comes first, then expectedCloseDate, and
     * with neither set the row shows no_expected_close_date.
     */
    fun configureDueDateItem(
        item: TextItemDelegate,
        context: Context
    ): TextItemDelegate {
        // status is part of the comparison, but it does not affect the text. The later
        // distinctUntilChanged drops the repeated string that a status-only change produces.
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.expectedCloseDate == newState.expectedCloseDate
                        && currentState.closedDate == newState.closedDate
                        && currentState.status == newState.status
            }
            .map { state ->
                if (state.closedDate.isNotEmpty()) {
                    // A date that formatDate returns null for is shown as an empty string, not as
                    // the fallback text.
                    formatDate(state.closedDate) ?: ""
                } else if (state.expectedCloseDate.isNotEmpty()) {
                    formatDate(state.expectedCloseDate) ?: ""
                } else {
                    context.getString(R.string.no_expected_close_date)
                }
            }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Binds the contacts row and sends contact taps as ShowContactClicked events carrying the
     * tapped contactId.
     */
    fun configureRelatedContactsItem(
        item: ContactsItemDelegate
    ): ContactsItemDelegate {
        states
            .map {
                // Contacts with a null id are left out, so the row can show fewer entries than
                // relatedContacts holds.
                it.relatedContacts.mapNotNull { contact ->
                    contact.id?.let { ShortContactEntity(it, contact.name, contact.avatarUrl) }
                }
            }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        item.clicks
            .map {
                UiEvent.ShowContactClicked(
                    it.contactId
                )
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Opens a new won-reason dialog each time wonReasonVisible turns true. It dismisses and
     * forgets the dialog when the flag turns false, or when one is still visible as the flag turns
     * true.
     */
    private fun configureWonReasonDialog() {
        states
            .map { it.wonReasonVisible }
            .distinctUntilChanged()
            .subscribe { show ->
                if (wonDealReasonBottomDialog?.isVisible == true || !show) {
                    wonDealReasonBottomDialog?.dismiss()
                    wonDealReasonBottomDialog = null
                } else {
                    // A fresh dialog is created for each showing, so values typed into an earlier
                    // dialog are not kept.
                    val reasonDialog = WonDealReasonBottomDialog.newInstance()
                    reasonDialog.setListener(object :
                        WonDealReasonBottomDialog.Listener {
                        override fun onSaveClicked(
                            amount: String,
                            date: String,
                            reason: String
                        ) {
                            // The amount, date and reason go into the event as raw strings, just
                            // as the dialog gives them.
                            uiEvents.accept(
                                UiEvent.WonReasonSaved(
                                    amount,
                                    date,
                                    reason
                                )
                            )
                        }

                        override fun onSkipClicked() {
                            uiEvents.accept(UiEvent.WonReasonSkipped)
                        }

                        override fun onCancelClicked() {
                            uiEvents.accept(UiEvent.WonReasonCanceled)
                        }
                    })
                    // The dialog is stored only after show, and it is cleared in the branch above.
                    reasonDialog.show(fragmentManager, TAG_WON_REASON)
                    wonDealReasonBottomDialog = reasonDialog
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Works like the won-reason dialog, but is driven by lostReasonVisible and shown under
     * TAG_LOST_REASON.
     */
    private fun configureLostReasonDialog() {
        states
            .map { it.lostReasonVisible }
            .distinctUntilChanged()
            .subscribe { show ->
                if (lostDealReasonBottomDialog?.isVisible == true || !show) {
                    lostDealReasonBottomDialog?.dismiss()
                    lostDealReasonBottomDialog = null
                } else {
                    val reasonDialog = LostDealReasonBottomDialog.newInstance()
                    reasonDialog.setListener(object :
                        LostDealReasonBottomDialog.Listener {
                        override fun onSaveClicked(date: String, reason: String, notes: String) {
                            // The event carries only the date and the reason from the dialog.
                            uiEvents.accept(UiEvent.LostReasonSaved(date, reason))
                        }

                        override fun onSkipClicked() {
                            uiEvents.accept(UiEvent.LostReasonSkipped)
                        }

                        override fun onCancelClicked() {
                            uiEvents.accept(UiEvent.LostReasonCanceled)
                        }
                    })
                    reasonDialog.show(fragmentManager, TAG_LOST_REASON)
                    lostDealReasonBottomDialog = reasonDialog
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the schedule menu. It shows Task, Event and Call, then a separator and one row for
     * each custom activity type. For example, two custom types give 3 + 1 + 2 = 6 rows.
     */
    private fun configureScheduleActivityMenu(view: View, context: Context) {
        val menuDialog = ListBottomDialogFragment()
        menuDialog.setTitle(context.getString(R.string.schedule_activity))

        // The three fixed items and their drawables are created once per call and copied into each
        // rebuilt list.
        val defaultMenuItems = listOf(
            ActivityOptionsMenuItem(
                ID_MENU_ITEM_TASK,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red),
                text = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem(
                ID_MENU_ITEM_EVENT,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple),
                text = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem(
                ID_MENU_ITEM_CALL,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink),
                text = context.resources.getString(R.string.call)))

        val menuAdapter = IconedTextAdapter<ActivityOptionsMenuItem>()
        // The list is rebuilt only when the activity types differ by equalTo.
        states
            .distinctUntilChanged { state, newState -> state.activityTypes equalTo newState.activityTypes }
            .subscribe { model ->
                val items = defaultMenuItems
                    .toMutableList()

                // The separator is added only when there is at least one custom type, so a deal
                // with none shows just the three fixed items.
                if (model.activityTypes.isNotEmpty()) {
                    items.add(ActivityOptionsMenuItem(
                        ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                        text = context.getString(R.string.custom_activities),
                        textColor = R.color.cpv_text_label_light,
                        separator = true))
                }

                // Each custom type keeps its typeId for the click handler. Its icon is null when
                // getActivityLogoResourceId finds no resource for the logoId.
                items.addAll(model.activityTypes.map {
                    ActivityOptionsMenuItem(
                        ID_MENU_ITEM_CUSTOM_ACTIVITY,
                        typeId = it.typeId,
                        icon = view.getActivityLogoResourceId(it.logoId)?.let { res -> ContextCompat.getDrawable(context, res) },
                        text = it.typeName)
                })

                menuAdapter.acceptItems(items)
                menuAdapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // A tap on the separator matches no branch and sends nothing. The events here do not say
        // which menu was used, so they are the same as the log menu's.
        menuAdapter.setItemClickListener {
            when(it.menuId) {
                // Custom activity items always get their typeId from the activity type above, and
                // the click handler reads it back with a non-null assertion.
                ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(UiEvent.AddCustomActivityClicked(it.typeId!!))
                ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked)
                ID_MENU_ITEM_TASK -> uiEvents.accept(UiEvent.AddTaskClicked)
                ID_MENU_ITEM_EVENT -> uiEvents.accept(UiEvent.AddEventClicked)
            }
        }

        menuDialog.setAdapter(menuAdapter)
        menuDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // Opens and closes with scheduleMenuVisible, with the same isVisible checks as the options
        // sheet.
        states
            .map { it.scheduleMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !menuDialog.isVisible) {
                    menuDialog.show(fragmentManager, TAG_SCHEDULE_ACTIVITY_MENU)
                } else if (!visible && menuDialog.isVisible) {
                    menuDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // When the user dismisses this menu, the view sends ScheduleActivityCanceled.
        menuDialog.setCancelListener {
            uiEvents.accept(UiEvent.ScheduleActivityCanceled)
        }
    }

    /**
     * Builds the log menu the same way as the schedule menu, using its own title, tag, visibility
     * flag logMenuVisible and cancel event. Picks send the same Add events as the schedule menu.
     */
    private fun configureLogActivityMenu(view: View, context: Context) {
        val menuDialog = ListBottomDialogFragment()
        menuDialog.setTitle(context.getString(R.string.log_activity))

        val defaultMenuItems = listOf(
            ActivityOptionsMenuItem(
                ID_MENU_ITEM_TASK,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red),
                text = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem(ID_MENU_ITEM_EVENT,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple),
                text = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem(
                ID_MENU_ITEM_CALL,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink),
                text = context.resources.getString(R.string.call)))

        // Holds its own adapter and dialog, so the two menus can be rebuilt or shown without
        // affecting each other.
        val menuAdapter = IconedTextAdapter<ActivityOptionsMenuItem>()
        states
            .distinctUntilChanged { state, newState -> state.activityTypes equalTo newState.activityTypes }
            .subscribe { model ->
                val items = defaultMenuItems
                    .toMutableList()

                if (model.activityTypes.isNotEmpty()) {
                    items.add(ActivityOptionsMenuItem(
                        ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                        text = context.getString(R.string.custom_activities),
                        textColor = R.color.cpv_text_label_light,
                        separator = true))
                }

                items.addAll(model.activityTypes.map {
                    ActivityOptionsMenuItem(
                        ID_MENU_ITEM_CUSTOM_ACTIVITY,
                        typeId = it.typeId,
                        icon = view.getActivityLogoResourceId(it.logoId)?.let { res -> ContextCompat.getDrawable(context, res) },
                        text = it.typeName)
                })

                menuAdapter.acceptItems(items)
                menuAdapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // As in the schedule menu, taps on the separator are ignored and the custom item's typeId
        // is read back with a non-null assertion.
        menuAdapter.setItemClickListener {
            when(it.menuId) {
                ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(UiEvent.AddCustomActivityClicked(it.typeId!!))
                ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked)
                ID_MENU_ITEM_TASK -> uiEvents.accept(UiEvent.AddTaskClicked)
                ID_MENU_ITEM_EVENT -> uiEvents.accept(UiEvent.AddEventClicked)
            }
        }

        menuDialog.setAdapter(menuAdapter)
        menuDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states
            .map { it.logMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !menuDialog.isVisible) {
                    menuDialog.show(fragmentManager, TAG_LOG_ACTIVITY_MENU)
                } else if (!visible && menuDialog.isVisible) {
                    menuDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // When the user dismisses this menu, the view sends LogActivityCanceled, not
        // ScheduleActivityCanceled.
        menuDialog.setCancelListener {
            uiEvents.accept(UiEvent.LogActivityCanceled)
        }
    }

    /**
     * The menu ids are matched by the click listeners and must stay distinct. The tags name each
     * dialog in the fragment manager.
     */
    private companion object {
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR = "id:menu_item_custom_activities_separator"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_LOST = "id:menu_item_lost"
        const val ID_MENU_ITEM_REOPEN = "id:menu_item_reopen"
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_WON = "id:menu_item_won"
        const val TAG_LOG_ACTIVITY_MENU = "tag:log_activity_menu"
        const val TAG_LOST_REASON = "tag:lost_reason"
        const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_SCHEDULE_ACTIVITY_MENU = "tag:schedule_activity_menu"
        const val TAG_WON_REASON = "tag:won_reason"
    }

    /**
     * Every user action this view reports through uiEvents. The classes with fields carry the data
     * the action needs, such as the contact id, the custom type id and the strings typed into the
     * reason dialogs.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object EditClicked : UiEvent()
        object DeleteClicked : UiEvent()
        object WonClicked : UiEvent()
        object LostClicked : UiEvent()
        object ReopenClicked : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        object AddNoteClicked : UiEvent()
        object ScheduleActivityClicked : UiEvent()
        object LogActivityClicked : UiEvent()
        object SendEmailClicked : UiEvent()
        class WonReasonSaved(val amount: String, val date: String, val reason: String) : UiEvent()
        object WonReasonSkipped : UiEvent()
        object WonReasonCanceled : UiEvent()
        class LostReasonSaved(val date: String, val reason: String) : UiEvent()
        object LostReasonSkipped : UiEvent()
        object LostReasonCanceled : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object ScheduleActivityCanceled : UiEvent()
        object AddCallClicked : UiEvent()
        object AddTaskClicked : UiEvent()
        object AddEventClicked : UiEvent()
        class AddCustomActivityClicked(val typeId: String) : UiEvent()
        object LogActivityCanceled : UiEvent()
    }

    /**
     * The full screen state that every subscription reads. Amounts and dates are strings, and an
     * empty string means the value is absent. Each visibility flag opens or closes one dialog or
     * menu, and a non-null error drives the snackbar and the form skeleton.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val privacy: PrivacyType,
        val pipeline: PipelineEntity?,
        val stage: DealStageEntity?,
        val probability: Int,
        val amount: String,
        val expectedCloseDate: String,
        val closedDate: String,
        val assignedTo: UserEntity?,
        val primaryContact: RelatedContactEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val status: DealStatusType,
        val optionsMenuVisible: Boolean,
        val wonReasonVisible: Boolean,
        val lostReasonVisible: Boolean,
        val scheduleMenuVisible: Boolean,
        val logMenuVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>,
        val isLoading: Boolean,
        val isLoadingError: Boolean,
        val error: Throwable?
    )
}

// Property that must be assigned before it is read; onSet runs on every assignment.
private inline fun <T : Any> notNull(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Starts as null, so a read before the first assignment fails in getValue and does not
        // return a default.
        private var value: T? = null

        // Throws IllegalStateException naming the property, for example "Property toolbar should
        // be initialized before get."
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so a setup block that reads the property sees
            // the new view, and every later assignment runs onSet again.
            this.value = value
            onSet(value)
        }
    }
