/*
 * Renders an email-tracking screen from a stream of ViewModel states and turns user actions into
 * UiEvents. Each widget property is assigned in bindViews, and its didSet block configures that
 * widget and subscribes it to states, adding the subscription to disposeBag, so nothing reacts to
 * states until bindViews has run. Notification rows go through a HeterogeneousAdapter whose
 * delegate builds bold spanned text for opened messages or clicked links. The error field drives
 * one indefinite Snackbar, and filterVisible shows or dismisses a bottom dialog that lists three
 * filter toggles.
 */
package com.prilelin.client.features.emailtracking

import android.content.Context
import android.content.getClientAppIcon
import android.content.getOsIcon
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.visibility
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
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatTimeAgo
import com.prilelin.client.domain.entities.NotificationEntity
import com.prilelin.client.domain.entities.TrackingFilterType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.EmailTrackingFilterError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * The activity receives the toolbar as its support action bar, fragmentManager hosts the filter
 * dialog, and hasNavigateBack decides whether the toolbar shows a back icon.
 */
class EmailTrackingView(
        activity: AppCompatActivity,
        private val fragmentManager: FragmentManager,
        private val hasNavigateBack: Boolean
) : MviCoreView<EmailTrackingView.UiEvent, EmailTrackingView.ViewModel>(), HasMenu {

    private companion object {
        /**
         * Tag under which the filter dialog is shown through fragmentManager.
         */
        const val TAG_TRACKING_FILTER = "tag:tracking_filter"
    }

    /**
     * The Snackbar currently showing an error, or null when none is shown; it is kept so that a
     * new error, a cleared error or onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Makes the toolbar the activity's action bar and maps its navigation clicks and filter menu
     * clicks into uiEvents.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        it.navigationIcon =
                if (hasNavigateBack) ContextCompat.getDrawable(it.context, R.drawable.ic_back_blue)
                else null

        it.navigationClicks()
                .map<UiEvent> { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // An unknown menu item fails the stream; retry() subscribes again so clicks keep coming
        it.itemClicks()
                .map { item ->
                    if (item.itemId != R.id.menuitem_filter) throw IllegalArgumentException()
                    UiEvent.FilterClicked
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var listEmailTracking: RecyclerView by didSet {
        // Existing decorations are removed before the divider is added, so setting up the same
        // RecyclerView again does not stack dividers.
        it.removeItemDecorations()
        it.addItemDecoration(
                LineDividerItemDecoration(
                        startDividerPadding = 68,
                        marginStartDp = 16, marginEndDp = 16,
                        marginTopDp = 16, marginBottomDp = 16
                )
        )

        // With no item animator, replaced rows redraw at once without change animations.
        it.itemAnimator = null

        val adapter = HeterogeneousAdapter()

        // Views are looked up once for each view holder; the bind block then runs for every
        // TrackingEventItem placed in that holder.
        adapter.addDelegate(adapterDelegate<TrackingEventItem, HeterogeneousAdapter.Item>(R.layout.item_email_tracking_event) {
            val imageAvatar = findViewById<AvatarView>(R.id.imageview_itememailtrackingevent_avatar)
            val textLocation = findViewById<TextView>(R.id.textview_itememailtrackingevent_location)
            val textOs = findViewById<TextView>(R.id.textview_itememailtrackingevent_os)
            val textClient = findViewById<TextView>(R.id.textview_itememailtrackingevent_client)
            val textTimeAgo = findViewById<TextView>(R.id.textview_itememailtrackingevent_time_ago)
            val textNotification = findViewById<TextView>(R.id.textview_itememailtrackingevent_notification)

            // The listener is set once but reads item when clicked, so it reports the notification
            // currently bound to the row.
            itemView.setOnClickListener {
                uiEvents.accept(UiEvent.MessageTrackingEventClicked(item.notification))
            }

            bind {
                val contactEntity = item.notification.details.contact
                // With no contact, the avatar gets a null URL and an empty name.
                imageAvatar.setAvatar(contactEntity?.avatarUrl, contactEntity?.name ?: "", textSize = 8)

                with (item.notification.details) {
                    textLocation.visibility(location?.let { it.isNotEmpty() })
                    textLocation.text = location

                    // A null client makes the comparison with true succeed, so the OS row stays
                    // visible with null text; only a non-null client whose isOsEmpty() returns
                    // true hides it. The client row below follows the same rule.
                    textOs.visibility(client?.isOsEmpty() != true)
                    textOs.text = client?.osName
                    client?.os?.also {
                        textOs.setCompoundDrawablesRelativeWithIntrinsicBounds(textOs.context.getOsIcon(it), null, null, null)
                    }

                    textClient.visibility(client?.isClientEmpty() != true)
                    textClient.text = client?.clientName
                    client?.client?.also {
                        textClient.setCompoundDrawablesRelativeWithIntrinsicBounds(textClient.context.getClientAppIcon(it), null, null, null)
                    }

                    // A missing date is formatted from an empty string.
                    textTimeAgo.text = formatTimeAgo(date ?: "")
                }

                // Opened notifications read as bold name, the opened string, then bold subject.
                // Any other type reads as bold name, the clicked-on-the-link string, bold link
                // text in the action colour, the in-message string, then bold subject.
                textNotification.text = if (item.notification.isMessageOpenedType) buildSpannedString {
                    bold {
                        append(contactEntity?.name ?: "")
                    }

                    append(" ${context.getString(R.string.opened)} ")

                    bold {
                        append(item.notification.details.subject)
                    }
                } else buildSpannedString {
                    bold {
                        append(contactEntity?.name ?: "")
                    }

                    append(" ${context.getString(R.string.clicked_on_the_link)} ")

                    bold {
                        color(ContextCompat.getColor(itemView.context, R.color.cpv_text_action)) {
                            append(item.notification.details.linkText)
                        }
                    }

                    append(" ${context.getString(R.string.in_message)} ")

                    bold {
                        append(item.notification.details.subject)
                    }
                }
            }
        })

        // New items reach the adapter only when the lists differ by equalTo, so states that change
        // only loading, error or filter flags do not resubmit the list.
        states
                .distinctUntilChanged { prev, new -> prev.items.equalTo(new.items) }
                .subscribe { model -> adapter.accept(model.items) }
                .addTo(disposeBag)

        it.adapter = adapter

        // The list is visible while it has items or is loading. For example, with no items and
        // isLoading true, the list and the progress group are visible and the empty text is
        // hidden.
        states
                .map { !it.items.isNullOrEmpty() || it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * The empty text is shown only when there are no items and nothing is loading, the exact
     * opposite of the list's visibility.
     */
    private var textEmptyList: View by didSet {
        states
                .map { it.items.isNullOrEmpty() && !it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    private var groupProgress: Group by didSet {
        states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_email_tracking, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_email_tracking, menu)
    }

    /**
     * Each assignment runs that property's didSet block and its subscriptions; the Snackbar and
     * filter dialog subscriptions are added after these.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_emailtracking)
        listEmailTracking = rootView.findViewById(R.id.recyclerview_emailtracking)
        textEmptyList = rootView.findViewById(R.id.textview_emailtracking_empty_list)
        groupProgress = rootView.findViewById(R.id.group_emailtracking_loading)

        configureNotifications(rootView)

        configureTrackingFilterDialog(rootView.context)
    }

    /**
     * The Snackbar is indefinite, so it is dismissed here. A later state carrying the same error
     * is dropped by the error-equality filter in configureNotifications, so a Snackbar appears
     * again only when the error changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // States pass only when the error differs from the previous one by equals, which for a
        // Throwable without an equals override means a different instance.
        states
                .distinctUntilChanged { prev, new -> prev.error == new.error }
                .subscribe { model ->
                    if (model.error != null) {
                        notificationsError?.dismiss()
                        val error = model.error

                        // An AppError supplies its own message, an EmailTrackingFilterError maps
                        // to a fixed string, and any other Throwable gets the generic error
                        // string.
                        val message = when (error) {
                            is AppError ->
                                error.messageError
                            is EmailTrackingFilterError ->
                                view.resources.getString(R.string.please_select_single_group_messages)
                            else ->
                                view.resources.getString(R.string.something_went_wrong_error)
                        }

                        // The Snackbar stays until a state with a different error arrives, the
                        // error becomes null, or onPause runs.
                        notificationsError = Snackbar.make(
                                view,
                                message,
                                Snackbar.LENGTH_INDEFINITE
                        ).apply {
                           show()
                        }
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
                .addTo(disposeBag)
    }

    private fun configureTrackingFilterDialog(context: Context) {
        // One dialog instance is shown and dismissed for the lifetime of these subscriptions.
        val dialog = ListBottomDialogFragment()

        // A new adapter with three rows is built and set on the dialog whenever any of the three
        // filter flags changes.
        states
                .distinctUntilChanged { prev, new ->
                    prev.singleMessages == new.singleMessages && prev.groupMessages == new.groupMessages && prev.mutedMessages == new.mutedMessages
                }
                .subscribe { model ->
                    val adapter = HeterogeneousAdapter()
                    adapter.addDelegate(adapterDelegate<TrackingFilterItem, HeterogeneousAdapter.Item>(R.layout.item_tracking_filter) {
                        itemView.setOnClickListener {
                            // The event carries the row's selection state at the time of the
                            // click, and the handler of uiEvents decides the new value.
                            uiEvents.accept(UiEvent.FilterChanged(item.type, item.selected))
                        }

                        val textFilterName = findViewById<TextView>(R.id.textview_itemtrackingfilter_name)

                        bind {
                            textFilterName.text = item.text

                            textFilterName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    null,
                                    null,
                                    takeIf { item.selected }?.let {
                                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_blue)
                                    },
                                    null
                            )
                        }
                    })

                    adapter.accept(listOf(
                            TrackingFilterItem(
                                    type = TrackingFilterType.Single,
                                    selected = model.singleMessages,
                                    text = context.getString(R.string.single_messages)
                            ),
                            TrackingFilterItem(
                                    type = TrackingFilterType.Group,
                                    selected = model.groupMessages,
                                    text = context.getString(R.string.group_messages)
                            ),
                            TrackingFilterItem(
                                    type = TrackingFilterType.Mute,
                                    selected = model.mutedMessages,
                                    text = context.getString(R.string.only_muted)
                            )
                    ))

                    dialog.setAdapter(adapter)
                }
                .addTo(disposeBag)

        states
                .map { it.filterVisible }
                .distinctUntilChanged()
                .subscribe { isVisible ->
                    if (isVisible && !dialog.isVisible) {
                        dialog.show(fragmentManager, TAG_TRACKING_FILTER)
                    } else if (!isVisible && dialog.isVisible) {
                        dialog.dismiss()
                    }
                }
                .addTo(disposeBag)


        // Cancelling reports FilterHidden so the state can set filterVisible back to false; if the
        // state stayed true, distinctUntilChanged would block the next true and the dialog could
        // not be reopened.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.FilterHidden)
        }
    }

    /**
     * User actions sent through uiEvents. FilterChanged pairs a filter type with that row's
     * selection state when clicked.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object FilterClicked : UiEvent()
        object FilterHidden : UiEvent()
        class FilterChanged(val type: TrackingFilterType, val value: Boolean) : UiEvent()
        class MessageTrackingEventClicked(val event: NotificationEntity) : UiEvent()
    }

    /**
     * The full screen state in each emission. An error of null means no Snackbar, and the three
     * message flags mark the selected filter rows.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val singleMessages: Boolean,
            val groupMessages: Boolean,
            val mutedMessages: Boolean,
            val filterVisible: Boolean,
            val isLoading: Boolean,
            val error: Throwable?
    )

    /**
     * A list row for one notification, drawn by the delegate set up in listEmailTracking.
     */
    class TrackingEventItem(
            val notification: NotificationEntity
    ) : HeterogeneousAdapter.Item

    /**
     * A filter dialog row; selected controls the check mark and type is sent back in
     * FilterChanged.
     */
    class TrackingFilterItem(
            val type: TrackingFilterType,
            val selected: Boolean,
            val text: String
    ) : HeterogeneousAdapter.Item
}
