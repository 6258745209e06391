/*
 * Renders the tracking-event list for one email message, plus a toolbar, an actions button and two
 * bottom-sheet dialogs, all driven by a stream of ViewModel states and reporting user input as
 * UiEvent values. bindViews and onCreateOptionsMenu assign views to didSet-delegated properties,
 * whose blocks run on the assigned view, subscribe to `states` and push into `uiEvents`. Every
 * subscription is added to disposeBag. The two dialogs are shown or dismissed to match state
 * flags, and their cancel listeners send events back. The error snackbar lives in a field so it
 * can be replaced or dismissed later.
 */
package com.prilelin.client.features.trackinghistory

import android.content.Context
import android.content.getClientAppIcon
import android.content.getOsIcon
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.visibility
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.MutePeriodItem
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatTimeAgo
import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.entities.MutePeriodType
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * Rendering comes from `states` and input goes out through `uiEvents`. fragmentManager is used
 * only to show the two ListBottomDialogFragment sheets.
 */
class TrackingHistoryView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
) : MviCoreView<TrackingHistoryView.UiEvent, TrackingHistoryView.ViewModel>(), HasMenu {

    /**
     * Fragment tags identify the two sheets in fragmentManager, and menu ids tie each options item
     * to the event its click sends.
     */
    private companion object {
        const val TAG_OPTIONS_MENU = "tag:options_menu"
        const val TAG_MUTE_PERIOD = "tag:mute_period"

        const val ID_MENU_ITEM_OPEN_MESSAGE = "id:menu_item_open_message"
        const val ID_MENU_ITEM_OPEN_RECIPIENTS = "id:menu_item_open_recipients"
        const val ID_MENU_ITEM_MUTE = "id:menu_item_mute"
    }

    /**
     * Sets the toolbar as the activity's support action bar. The title tracks messageSubject, and
     * distinctUntilChanged skips resetting it on states where the subject is unchanged. Navigation
     * (back arrow) clicks become BackClicked.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(this)
        states.map { it.messageSubject }.distinctUntilChanged()
            .subscribe { subject -> title = subject }
            .addTo(disposeBag)

        navigationClicks().map { UiEvent.BackClicked }.subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Assigned from onCreateOptionsMenu, so these subscriptions start only once the menu exists.
     * Clicks come from the button inside the custom action view and are sent as
     * OptionsMenuClicked. The item's visibility follows optionsMenuButtonVisible.
     */
    private var menuItemActions by didSet<MenuItem> {
        setActionView(R.layout.view_actions_button)

        actionView?.findViewById<Button>(R.id.button_actions)
            ?.setOnClickListener { uiEvents.accept(UiEvent.OptionsMenuClicked) }

        states.map { it.optionsMenuButtonVisible }.distinctUntilChanged()
            .subscribe { visible -> isVisible = visible }
            .addTo(disposeBag)

    }

    private var listEmailTracking by didSet<RecyclerView> {
        // Clears existing decorations first so the divider below is not stacked if the list is
        // bound again.
        removeItemDecorations()
        addItemDecoration(
            LineDividerItemDecoration(
                68,
                0,
                16,
                16,
                16,
                16,
            )
        )
        // Disables item animations, so replacing the items redraws rows without change animations.
        itemAnimator = null
        val adapter = HeterogeneousAdapter().apply {
            // View lookups run once per created row. The bind block then fills the row for each
            // TrackingEventItem it is given.
            addDelegate(adapterDelegate<TrackingEventItem, HeterogeneousAdapter.Item>(R.layout.item_email_tracking_event) {
                val avatar = findViewById<AvatarView>(R.id.imageview_itememailtrackingevent_avatar)
                val location =
                    findViewById<TextView>(R.id.textview_itememailtrackingevent_location)
                val os = findViewById<TextView>(R.id.textview_itememailtrackingevent_os)
                val client = findViewById<TextView>(R.id.textview_itememailtrackingevent_client)
                val timeAgo =
                    findViewById<TextView>(R.id.textview_itememailtrackingevent_time_ago)
                val notification =
                    findViewById<TextView>(R.id.textview_itememailtrackingevent_notification)
                val arrow =
                    findViewById<ImageView>(R.id.imageview_itememailtrackingevent_arrow)

                bind {
                    // The contact's name is used when a contact exists, otherwise the event's raw
                    // `who` value, for both the avatar and the event text.
                    avatar.setAvatar(
                        item.event.contact?.avatarUrl,
                        item.event.contact?.name ?: item.event.who
                    )

                    location.visibility(item.event.location?.isNotEmpty())
                    location.text = item.event.location

                    // OS and client rows are hidden when the event's client data has no OS or no
                    // client, and each shows its matching icon at the start of the text.
                    os.visibility(!item.event.client.isOsEmpty())
                    os.text = item.event.client.osName
                    os.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        os.context.getOsIcon(item.event.client.os),
                        null, null, null
                    )

                    client.visibility(!item.event.client.isClientEmpty())
                    client.text = item.event.client.clientName
                    client.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        client.context.getClientAppIcon(item.event.client.client),
                        null, null, null
                    )

                    timeAgo.text = formatTimeAgo(item.event.date)

                    // Open events read "<name> opened this message". Every other event type is
                    // rendered as a link click, with the link text appended in bold in the action
                    // color.
                    val eventText =
                        if (item.event.isOpenEventType()) {
                            buildSpannedString {
                                bold {
                                    append(item.event.contact?.name ?: item.event.who)
                                }
                                append(" ${context.getString(R.string.opened_this_message)} ")
                            }
                        } else {
                            buildSpannedString {
                                bold {
                                    append(item.event.contact?.name ?: item.event.who)
                                }
                                append(" ${context.getString(R.string.clicked_on_the_link)} ")
                                bold {
                                    color(
                                        ContextCompat.getColor(
                                            itemView.context,
                                            R.color.cpv_text_action
                                        )
                                    ) { append(item.event.details.linkText) }
                                }
                            }
                        }

                    notification.text = eventText

                    // The row arrow is hidden for every event.
                    arrow.visibility(false)
                }
            })
        }

        // Items are pushed to the adapter only when the new list differs by equalTo. State changes
        // that touch only flags such as isLoading or the menus do not resubmit the list.
        states.distinctUntilChanged { currentState, newState ->
            currentState.items.equalTo(newState.items)
        }
            .subscribe { adapter.accept(it.items) }
            .addTo(disposeBag)

        this.adapter = adapter

        // The list stays visible while loading even if empty. The empty text below uses the exact
        // opposite condition, so exactly one of the two is visible. For example, no items and not
        // loading shows only the empty text.
        states.map { it.items.isNotEmpty() || it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var textEmptyList by didSet<View> {
        states.map { it.items.isEmpty() && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress group follows isLoading alone, so while a reload runs with items present, both
     * the list and the progress group are shown.
     */
    private var groupProgress by didSet<Group> {
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The snackbar currently on screen, if any. It is kept so it can be dismissed when the error
     * changes, when it clears, or on pause.
     */
    private var notificationsError: Snackbar? = null


    /**
     * attachToRoot is false: the container only supplies layout params, and the caller attaches
     * the view.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_tracking_history, container, false)

    /**
     * Each assignment runs that property's block and starts its subscriptions. The actions menu
     * item is wired separately in onCreateOptionsMenu.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_trackinghistory)
        listEmailTracking = rootView.findViewById(R.id.recyclerview_trackinghistory)
        textEmptyList = rootView.findViewById(R.id.textview_trackinghistory_empty_list)
        groupProgress = rootView.findViewById(R.id.group_trackinghistory_loading)

        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
        configureMutePeriodDialog(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tracking_history, menu)
        menuItemActions = menu.findItem(R.id.menuitem_actions)
    }

    /**
     * Only the snackbar is removed; the error stays in state. Because configureNotifications
     * passes only states whose error differs from the previous one, the same error is not shown
     * again while that subscription lives.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Errors are compared with ==, so only a change of error value triggers this block.
        states.distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { model ->
                // A new error replaces the snackbar on screen; a cleared one dismisses it.
                if (model.error != null) {

                    // AppError supplies its own messageError. Any other Throwable gets the generic
                    // something-went-wrong text.
                    val errorText =
                        if (model.error is AppError)
                            model.error.messageError
                        else
                            view.resources.getString(R.string.something_went_wrong_error)

                    // The old snackbar is dismissed before the new one replaces it.
                    // LENGTH_INDEFINITE keeps the new one on screen until it is dismissed here or
                    // in onPause.
                    notificationsError?.dismiss()
                    notificationsError =
                        Snackbar.make(view, errorText, Snackbar.LENGTH_INDEFINITE)
                            .also { it.show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the actions sheet once. Its items follow messageLoaded and isMuted, and its
     * visibility follows optionsMenuVisible.
     */
    private fun configureOptionsMenu(context: Context) {
        val optionsMenu = ListBottomDialogFragment().apply { setTitle(context.getString(R.string.actions)) }
        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // Items are rebuilt only when messageLoaded or isMuted changes. Until the message is
        // loaded the sheet has no items. The third item's label switches to "unmute" when isMuted
        // is true.
        states.distinctUntilChanged { state, newState ->
            state.messageLoaded == newState.messageLoaded && state.isMuted == newState.isMuted
        }
            .subscribe { model ->
                adapter.acceptItems(
                    if (model.messageLoaded)
                        listOf(
                            OptionsMenuItem(
                                ID_MENU_ITEM_OPEN_MESSAGE,
                                text = context.resources.getString(R.string.open_message)
                            ),
                            OptionsMenuItem(
                                ID_MENU_ITEM_OPEN_RECIPIENTS,
                                text = context.resources.getString(R.string.open_recipients)
                            ),
                            OptionsMenuItem(
                                ID_MENU_ITEM_MUTE,
                                text = context.resources.getString(if (model.isMuted) R.string.unmute_notifications else R.string.mute_notifications)
                            )
                        )
                    else
                        emptyList()
                )
                // Refreshes the whole sheet list after its items are replaced.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // Clicks are routed by menuId. Any id not listed is ignored, because this `when` has no
        // else branch.
        adapter.setItemClickListener { item ->
            when (item.menuId) {
                ID_MENU_ITEM_OPEN_MESSAGE -> uiEvents.accept(UiEvent.ShowMessageClicked)
                ID_MENU_ITEM_OPEN_RECIPIENTS -> uiEvents.accept(UiEvent.ShowMessageClicked)
                ID_MENU_ITEM_MUTE -> uiEvents.accept(UiEvent.MuteClicked)
            }
        }
        optionsMenu.setAdapter(adapter)
        optionsMenu.addItemDecoration(
            CommonListPaddingDecoration(
                16, 0
            )
        )

        states.map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                // The sheet's own isVisible is checked so a state flip cannot show it twice or
                // dismiss a sheet that is not shown.
                if (it && !optionsMenu.isVisible) {
                    optionsMenu.show(fragmentManager, TAG_OPTIONS_MENU)
                } else if (!it && optionsMenu.isVisible) {
                    optionsMenu.dismiss()
                }
            }
            .addTo(disposeBag)

        // A dismissal by the user, rather than by state, is reported as OptionsMenuCanceled.
        optionsMenu.setCancelListener { uiEvents.accept(UiEvent.OptionsMenuCanceled) }
    }

    private fun configureMutePeriodDialog(context: Context) {
        val mutePeriod = ListBottomDialogFragment()

        // A fresh adapter is set each time mutePeriodVisible changes. It always offers the same
        // three periods: one day, two days and forever.
        states.distinctUntilChanged { currentState, newState ->
            currentState.mutePeriodVisible == newState.mutePeriodVisible
        }
            .subscribe { model ->
                mutePeriod.setAdapter(
                    SimpleTextAdapter<MutePeriodItem>().apply {
                        acceptItems(
                            listOf(
                                MutePeriodItem(
                                    MutePeriodType.OneDay,
                                    context.getString(R.string.twenty_four_hours)
                                ),
                                MutePeriodItem(
                                    MutePeriodType.TwoDays,
                                    context.getString(R.string.forty_eight_hours)
                                ),
                                MutePeriodItem(
                                    MutePeriodType.Forever,
                                    context.getString(R.string.forever)
                                )
                            )
                        )
                        // A choice only emits MutePeriodChanged with the item's type. The sheet
                        // closes only when state later sets mutePeriodVisible to false.
                        setItemClickListener { item ->
                            uiEvents.accept(UiEvent.MutePeriodChanged(item.type))
                        }
                    }
                )
            }
            .addTo(disposeBag)

        states.map { it.mutePeriodVisible }
            .distinctUntilChanged()
            .subscribe {
                // Same show/dismiss guard as the options sheet, keyed to mutePeriodVisible.
                if (it && !mutePeriod.isVisible) {
                    mutePeriod.show(fragmentManager, TAG_MUTE_PERIOD)
                } else if (!it && mutePeriod.isVisible) {
                    mutePeriod.dismiss()
                }
            }
            .addTo(disposeBag)

        // A dismissal by the user is reported as MutePeriodHidden.
        mutePeriod.setCancelListener { uiEvents.accept(UiEvent.MutePeriodHidden) }
    }

    /**
     * The list row model: it wraps one tracking event so it can sit in HeterogeneousAdapter and
     * match the single delegate registered above.
     */
    class TrackingEventItem(
        val event: EmailTrackingEventEntity
    ) : HeterogeneousAdapter.Item


    /**
     * Every user action this screen can report. MutePeriodChanged carries the chosen period.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()

        data object MuteClicked : UiEvent()
        data object ShowMessageClicked : UiEvent()
        data object OptionsMenuClicked : UiEvent()
        data object OptionsMenuCanceled : UiEvent()
        data class MutePeriodChanged(val period: MutePeriodType) : UiEvent()
        data object MutePeriodHidden : UiEvent()
    }

    /**
     * The full screen state. Each field is read by its own subscription above. `items` feeds the
     * list and its empty and loading visibility, the menu flags drive the two sheets and the
     * action button, and `error` drives the snackbar.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val messageSubject: String,
        val messageLoaded: Boolean,
        val mutePeriodVisible: Boolean,
        val isMuted: Boolean,
        val optionsMenuVisible: Boolean,
        val optionsMenuButtonVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?,
    )
}
