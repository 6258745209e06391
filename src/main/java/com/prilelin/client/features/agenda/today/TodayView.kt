/*
 * Renders the Today screen from a stream of ViewModel snapshots. It drives a widget list, a
 * sticky-header agenda list, an empty-state view, a loading indicator and an error snackbar. Each
 * view property uses the didSet delegate, so assigning it in bindViews installs its adapter and
 * subscribes it to `states`. Every subscription is added to disposeBag. Clicks on rows become
 * UiEvent values pushed into `uiEvents`, and a resumed, attached fragment sends ScreenResumed.
 */
package com.prilelin.client.features.agenda.today

import android.content.getTodayWidgetTypeIcon
import android.content.getTodayWidgetTypeLabel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.TodayWidgetType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import com.prilelin.client.features.agenda.activityItemDelegate
import com.prilelin.client.features.agenda.phoneEventItemDelegate
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Non-null delegate that runs the given setup on the value each time it is assigned.
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Starts as null, so reading the property before its first assignment fails rather than
        // returning a default.
        private var value: T? = null

        // For example, reading listWidgets before bindViews has assigned it throws an
        // IllegalStateException naming "listWidgets".
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // Every assignment, not only the first, stores the value and reruns onSet. Assigning a
        // view property twice therefore adds a second adapter and a second set of subscriptions.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            value.onSet()
        }
    }

/**
 * Acts as the view half of the MVI pair: it reads ViewModel states and emits UiEvent values.
 */
class TodayView : MviCoreView<TodayView.UiEvent, TodayView.ViewModel>() {

    /**
     * The snackbar showing the current error, or null when none is shown. Both onPause and the
     * error subscription dismiss it and set it back to null.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The layout is inflated with attachToRoot set to false, so the caller is left to attach the
     * returned view.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_today, container, false)
    }

    /**
     * Each assignment fires its didSet block. The root view passed to configureNotifications also
     * serves as the snackbar's anchor.
     */
    override fun bindViews(rootView: View) {
        listWidgets = rootView.findViewById(R.id.recyclerview_today_widgets)
        listAgenda = rootView.findViewById(R.id.recyclerview_today_events)
        viewNoEvents = rootView.findViewById(R.id.container_today_no_events)
        viewProgress = rootView.findViewById(R.id.view_today_loading)
        configureNotifications(rootView)
    }

    /**
     * The snackbar is hidden on pause, but the error stays in the state. Because of
     * distinctUntilChanged, that same error does not show again after resume until the error value
     * changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * The owner is cast to Fragment, so any other LifecycleOwner throws ClassCastException here.
     * ScreenResumed is sent only while the fragment is attached.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val fragment = owner as Fragment
        if (fragment.isDetached.not()) {
            uiEvents.accept(UiEvent.ScreenResumed)
        }
    }

    /**
     * Gives the widget list an adapter with a single delegate for TodayWidgetItem rows and feeds
     * it each new widgets list.
     */
    private var listWidgets: RecyclerView by didSet {
        adapter = HeterogeneousAdapter().apply {
            // The three views are looked up once per view holder, while the bind block runs again
            // for each item bound to that holder.
            addDelegate(adapterDelegate<TodayWidgetItem, HeterogeneousAdapter.Item>(R.layout.item_today_widget) {
                val iconType = findViewById<ImageView>(R.id.imageview_itemtodaywidget_icon)
                val textName = findViewById<TextView>(R.id.textview_itemtodaywidget_name)
                val textCount = findViewById<TextView>(R.id.textview_itemtodaywidget_count)
                // `item` is read when the click happens, so the event carries the type of the row
                // bound at that moment.
                itemView.setOnClickListener {
                    uiEvents.accept(UiEvent.TodayWidgetClicked(item.type))
                }
                bind {
                    iconType.setImageDrawable(context.getTodayWidgetTypeIcon(item.type))
                    textName.text = context.getTodayWidgetTypeLabel(item.type)
                    textCount.text = item.count
                }
            })
            // The adapter receives a widgets list only when equalTo reports it differs from the
            // previous one.
            states
                .distinctUntilChanged { state, new -> state.widgets equalTo new.widgets }
                .subscribe { accept(it.widgets) }
                .addTo(disposeBag)
        }
    }

    /**
     * Builds the agenda adapter with delegates for activities and phone events. The layout manager
     * is set afterwards because it needs that adapter.
     */
    private var listAgenda: RecyclerView by didSet {
        adapter = StickyHeaderHeterogeneousAdapter().apply {
            addDelegate(activityItemDelegate(
                itemClickListener = {
                    uiEvents.accept(UiEvent.ActivityClicked(it.activity, getCurrentIsoDateTime()))
                },
                completeClickListener = {
                    if (it.activity.activityType.isCustom) {
                        // A custom activity passes its own id as both ids. completedTime is set to
                        // the current time when the activity has no completion time; when one is
                        // already present, null is sent instead.
                        uiEvents.accept(
                            UiEvent.ActivityCompletionClicked(
                                activityId = it.activity.activityId,
                                nestedActivityId = it.activity.activityId,
                                activityType = ActivityType.Custom,
                                completedTime = if (it.activity.completedTime.isNullOrEmpty()) {
                                    getCurrentIsoDateTime()
                                } else null
                            )
                        )
                    } else if (ActivityType.fromString(it.activity.activityType.typeId) ==
                        ActivityType.Task
                    ) {
                        // A task passes the nested task id, or an empty string when details.task
                        // is null. Activity types other than custom and task send no completion
                        // event.
                        uiEvents.accept(
                            UiEvent.ActivityCompletionClicked(
                                activityId = it.activity.activityId,
                                nestedActivityId = it.activity.details.task?.id ?: "",
                                activityType = ActivityType.Task,
                                completedTime = if (it.activity.completedTime.isNullOrEmpty()) {
                                    getCurrentIsoDateTime()
                                } else null
                            )
                        )
                    }
                },
                importanceClickListener = {
                    if (it.activity.activityType.isCustom) {
                        // Sends the opposite of the current flag: an important activity sends
                        // isImportant = false.
                        uiEvents.accept(
                            UiEvent.ActivityImportanceClicked(
                                activityId = it.activity.activityId,
                                nestedActivityId = it.activity.activityId,
                                activityType = ActivityType.Custom,
                                isImportant = !it.activity.isImportant
                            )
                        )
                    } else if (ActivityType.fromString(it.activity.activityType.typeId) ==
                        ActivityType.Task
                    ) {
                        // Tasks use the nested task id, falling back to an empty string when
                        // details.task is null.
                        uiEvents.accept(
                            UiEvent.ActivityImportanceClicked(
                                activityId = it.activity.activityId,
                                nestedActivityId = it.activity.details.task?.id ?: "",
                                activityType = ActivityType.Task,
                                isImportant = !it.activity.isImportant
                            )
                        )
                    } else if (ActivityType.fromString(it.activity.activityType.typeId) ==
                        ActivityType.Call
                    ) {
                        // Calls use the nested call id, falling back to an empty string when
                        // details.call is null. Any other type sends no importance event.
                        uiEvents.accept(
                            UiEvent.ActivityImportanceClicked(
                                activityId = it.activity.activityId,
                                nestedActivityId = it.activity.details.call?.callId ?: "",
                                activityType = ActivityType.Call,
                                isImportant = !it.activity.isImportant
                            )
                        )
                    }
                }
            ))

            // A phone event click sends the event together with the current time as an ISO string.
            addDelegate(phoneEventItemDelegate(
                itemClickListener = {
                    uiEvents.accept(UiEvent.PhoneEventClicked(it.event, getCurrentIsoDateTime()))
                }
            ))

            // The agenda adapter is fed only when equalTo reports the items list has changed.
            states
                .distinctUntilChanged { state, new -> state.items equalTo new.items }
                .subscribe { accept(it.items) }
                .addTo(disposeBag)
        }
        // The cast is needed because `adapter` is typed as RecyclerView.Adapter, even though it
        // holds the StickyHeaderHeterogeneousAdapter assigned just above.
        layoutManager = StickyLayoutManager(context, adapter as StickyHeaderHeterogeneousAdapter)
    }

    /**
     * The empty-state view follows items.isEmpty() alone. An empty list during loading therefore
     * shows it alongside the progress view.
     */
    private var viewNoEvents: View by didSet {
        states
            .map { it.items.isEmpty() }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress view is visible exactly while isLoading is true. distinctUntilChanged skips
     * repeated values.
     */
    private var viewProgress: View by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * Only states whose error differs, by ==, from the previous one reach the handler. Since
     * Throwable does not override equals, this compares object identity, so re-emitting the same
     * error object does nothing.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { current, new ->
                current.error == new.error
            }
            .subscribe {
                // True when an error is present; any snackbar still showing is dismissed, a new
                // one is shown and the handler returns.
                if (it.error?.let {
                        notificationsError?.dismiss()
                        notificationsError = null
                        if ((notificationsError == null || notificationsError?.isShown == false)) {

                            // Picks the message text: an AppError supplies its own message, a
                            // calendar-permission error uses a fixed string, and anything else
                            // gets the generic fallback.
                            val messageError =
                                when (it) {
                                    is AppError -> it.messageError
                                    is CalendarPermissionRequiredError -> view.resources.getString(
                                        R.string.calendar_permissions_required_error
                                    )
                                    else -> view.resources.getString(R.string.something_went_wrong_error)
                                }

                            // LENGTH_INDEFINITE keeps the snackbar on screen until the next error
                            // change or onPause dismisses it.
                            val snackbar =
                                Snackbar.make(
                                    view,
                                    messageError,
                                    Snackbar.LENGTH_INDEFINITE
                                )

                            snackbar.show()

                            notificationsError = snackbar

                            // This makes the outer `== true` check pass, so the handler returns
                            // without reaching the clearing code below.
                            true
                        } else false
                    } == true
                ) {
                    return@subscribe
                }

                // Reached when the error is null. The snackbar is dismissed and cleared so the
                // next error can show.
                notificationsError?.let {
                    it.dismiss()
                }
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    /**
     * Every user action the screen reports. Because the class is sealed, a consumer's `when` over
     * it can be exhaustive.
     */
    sealed class UiEvent {
        data object ScreenResumed : UiEvent()
        /**
         * date is the click time, taken from getCurrentIsoDateTime.
         */
        data class ActivityClicked(
            val activity: ActivityEntity,
            val date: String
        ) : UiEvent()

        /**
         * nestedActivityId is the activity's own id for Custom and the task id for Task.
         * completedTime is null when the activity already had a completion time.
         */
        data class ActivityCompletionClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String?
        ) : UiEvent()

        /**
         * isImportant holds the requested new value, which is the inverse of what the row showed.
         */
        data class ActivityImportanceClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val isImportant: Boolean
        ) : UiEvent()

        data class PhoneEventClicked(
            val phoneEvent: EventEntity,
            val date: String
        ) : UiEvent()

        /**
         * The type comes from the clicked widget row.
         */
        data class TodayWidgetClicked(val type: TodayWidgetType) : UiEvent()
    }

    /**
     * A single snapshot of the screen. widgets feeds the widget list, items feeds the agenda and
     * the empty-state view, isLoading drives the progress view, and a non-null error shows the
     * snackbar.
     */
    data class ViewModel(
        val widgets: List<HeterogeneousAdapter.Item>,
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )
}
