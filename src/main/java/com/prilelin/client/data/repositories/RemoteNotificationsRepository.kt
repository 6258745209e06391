/*
 * Keeps the app's notification preferences in SharedPreferences, passes push-category and webform
 * notification settings to and from the backend, and manages the OneSignal push subscription. Most
 * methods read or write a shared set of preference keys, so a key written by one method is read
 * back by another. For example, key_message_notifications is written by changePushSettings and
 * changeNotificationSettings and read by isNotificationsEnabled, showPushConfirmation and
 * getNotificationSettings. The local OneSignal flag is set only after the backend registers or
 * unregisters the push id. removeOneSignalSubscription detaches the observer stored by the latest
 * addOneSignalSubscription.
 */
package com.prilelin.client.data.repositories

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.ChangePushConfigurationRequest
import com.prilelin.client.data.entities.requests.RegisterOneSignalTokenRequest
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.AlertTimeBeforeType
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.entities.NotificationTimeType
import com.prilelin.client.domain.entities.PushCategoryEntity
import com.prilelin.client.domain.entities.PushConfigurationEntity
import com.prilelin.client.domain.entities.WebformNotificationSettingsEntity
import com.prilelin.client.domain.entities.WorkdayType
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.onesignal.OneSignal
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Implements NotificationsRepository in three ways: synchronous preference reads, Rx wrappers
 * around SharedPreferences edits that complete at once, and backend calls returned unchanged or
 * chained to local bookkeeping. The context is used only for the system settings screen, the
 * package name and NotificationManagerCompat.
 */
@Suppress("DEPRECATION")
class RemoteNotificationsRepository(
    private val backend: NimbleWebApi,
    private val sharedPrefs: SharedPreferences,
    private val context: Context
) : NotificationsRepository {
    /**
     * Each subscription to addOneSignalSubscription replaces this value, and nothing sets it back
     * to null. After removal from the SDK it can still point to a detached observer.
     */
    private var oneSignalSubscriptionObserver: IPushSubscriptionObserver? = null

    /**
     * Each subscription installs a fresh observer in oneSignalSubscriptionObserver, which is
     * removed from the SDK again when the stream ends. The first push subscription id,
     * the current one or the one the observer reports, is registered with the backend, and the
     * Single then emits true.
     */
    override fun addOneSignalSubscription(): Single<Boolean> =
        Observable.create<String> { emitter ->
            oneSignalSubscriptionObserver = object : IPushSubscriptionObserver {
                // Called by the OneSignal SDK on its own thread whenever the push subscription
                // changes. Each reported id is forwarded until take(1) has accepted one.
                override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                    // The disposal check stops late SDK callbacks from emitting into a stream that
                    // has already ended.
                    emitter.takeIf { !it.isDisposed }?.onNext(state.current.id)
                }
            }
            @Suppress("DEPRECATION_ERROR")
            OneSignal.User.pushSubscription.optIn()
            // The observer is added after optIn(), so it hears a change that optIn() causes later;
            // an id that optIn() already gave is taken at once.
            @Suppress("DEPRECATION_ERROR")
            oneSignalSubscriptionObserver?.also { observer ->
                OneSignal.User.pushSubscription.addObserver(observer)
                // When take(1) receives its first id it disposes the upstream, which runs this
                // cancellable. So the observer is detached as soon as one id is known, or when the
                // caller disposes the subscription.
                emitter.setCancellable { OneSignal.User.pushSubscription.removeObserver(observer) }
            }
            // An empty id means no subscription exists yet, so nothing is emitted and the stream
            // waits for the observer. If both this line and the observer emit, take(1) keeps only
            // the first.
            OneSignal.User.pushSubscription.id.takeIf { it.isNotEmpty() }?.let { emitter.onNext(it) }
        }
            .take(1)
            .flatMapCompletable {
                // A backend success stores true under key:one_signal_subscription and a failure
                // stores false. The outer doOnError also stores false, so a registration error
                // writes false twice and still reaches the subscriber. The resulting Single never
                // emits false: it emits true or fails.
                backend.registerOneSignalToken(RegisterOneSignalTokenRequest(it))
                    .doOnError { changeOneSignalSubscription(false) }
                    .doOnComplete { changeOneSignalSubscription(true) }
            }
            .doOnError { changeOneSignalSubscription(false) }
            .andThen(Single.just(true))

    /**
     * The local flag, optOut() and removal of the observer run only after the backend completes.
     * If unregistering fails, nothing local changes and the error is passed on.
     */
    override fun removeOneSignalSubscription(): Completable =
        backend.unregisterOneSignalToken()
            .doOnComplete {
                changeOneSignalSubscription(false)
                @Suppress("DEPRECATION_ERROR")
                OneSignal.User.pushSubscription.optOut()
                @Suppress("DEPRECATION_ERROR")
                oneSignalSubscriptionObserver?.also {
                    OneSignal.User.pushSubscription.removeObserver(it)
                }
            }

    override fun getPushConfiguration(): Single<PushConfigurationEntity> =
        backend.getPushConfiguration()

    override fun changePushConfiguration(categories: List<PushCategoryEntity>): Single<PushConfigurationEntity> =
        backend.changePushConfiguration(ChangePushConfigurationRequest(categories))

    /**
     * The first value comes from the server. The second is the local message-notification switch,
     * which defaults to false. The third is the last time the push prompt was shown, or the
     * current time if none was stored.
     */
    override fun isNotificationsEnabled(): Single<Triple<Boolean, Boolean, String>> =
        backend.isNotificationsEnabled()
            .map {
                Triple(
                    first = it.enabled,
                    second = sharedPrefs.getBoolean("key_message_notifications", false),
                    third = sharedPrefs.getString(
                        "key_push_notifications_last_show_date",
                        getCurrentIsoDateTime()
                    ) ?: getCurrentIsoDateTime()
                )
            }

    /**
     * Switches every toggle to the given value in a single editor and clears the "later" flag.
     * Each of the four before-event alert times is set to TenMinutes when enabling and Never when
     * disabling. This leaves unchanged key:task_assignee_change_alerts and the stored times for
     * all-day, due-task and daily alerts. apply() updates memory at once and writes to disk in the
     * background, so the emitter completes without waiting for the disk write.
     */
    override fun changePushSettings(enabled: Boolean): Completable =
        Completable.create { emitter ->
            sharedPrefs.edit().run {
                putBoolean("key_message_notifications", enabled)
                // Stamping the current time here means getPushConfirmationLastShowDate and
                // isNotificationsEnabled report this moment from now on.
                putString("key_push_notifications_last_show_date", getCurrentIsoDateTime())
                putBoolean("key:events_alerts_before", enabled)
                putBoolean("key:tasks_alerts_before", enabled)
                putBoolean("key:calls_alerts_before", enabled)
                putBoolean("key:activities_alerts_before", enabled)
                putString(
                    "events_alerts_time",
                    if (enabled) AlertTimeBeforeType.TenMinutes.toString()
                    else AlertTimeBeforeType.Never.toString()
                )
                putString(
                    "tasks_alerts_time", if (enabled) AlertTimeBeforeType.TenMinutes.toString()
                    else AlertTimeBeforeType.Never.toString()
                )
                putString(
                    "calls_alerts_time", if (enabled) AlertTimeBeforeType.TenMinutes.toString()
                    else AlertTimeBeforeType.Never.toString()
                )
                putString(
                    "activities_alerts_time", if (enabled) AlertTimeBeforeType.TenMinutes.toString()
                    else AlertTimeBeforeType.Never.toString()
                )
                putBoolean("follow_up_after_events", enabled)
                putBoolean("due_tasks", enabled)
                putBoolean("all_day_events_alert", enabled)
                putBoolean("key:daily_alerts", enabled)
                putBoolean("key:watched_email_alerts", enabled)
                putBoolean("key:webform_alerts", enabled)
                putBoolean("key:new_response_alerts", enabled)
                // Clearing this flag makes showPushConfirmation return false afterwards, whatever
                // value enabled had.
                putBoolean("key_notification_later", false)
            }.apply()
            emitter.takeIf { !it.isDisposed }?.onComplete()
        }

    /**
     * Sets only the "later" flag. While key_message_notifications stays false,
     * showPushConfirmation then returns true.
     */
    override fun changePushSettingsLater(): Completable =
        Completable.create { emitter ->
            sharedPrefs.edit().putBoolean("key_notification_later", true).apply()
            emitter.takeIf { !it.isDisposed }?.onComplete()
        }

    /**
     * Reads the flag that changeOneSignalSubscription writes. It is false until a registration
     * with the backend succeeds.
     */
    override fun isOneSignalSubscribed(): Single<Boolean> =
        Single.create { emitter ->
            emitter.takeIf { !it.isDisposed }
                ?.onSuccess(sharedPrefs.getBoolean("key:one_signal_subscription", false))
        }

    override fun changeOneSignalSubscription(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("key:one_signal_subscription", enabled).apply()
    }

    /**
     * The "later" flag defaults to true here. On a fresh install, with neither key stored, the
     * result is true && !false = true. After changePushSettings(true) it is false && !true =
     * false.
     */
    override fun showPushConfirmation(): Single<Boolean> =
        Single.create { emitter ->
            emitter.takeIf { !it.isDisposed }?.onSuccess(
                sharedPrefs.getBoolean(
                    "key_notification_later",
                    true
                )
                        && !sharedPrefs.getBoolean("key_message_notifications", false)
            )
        }

    /**
     * The default argument is a fresh getCurrentIsoDateTime() on each call, and Kotlin evaluates
     * it even when a stored value exists. The elvis fallback covers a null returned by getString.
     */
    override fun getPushConfirmationLastShowDate(): Single<String> =
        Single.create { emitter ->
            emitter.takeIf { !it.isDisposed }?.onSuccess(
                sharedPrefs.getString(
                    "key_push_notifications_last_show_date",
                    getCurrentIsoDateTime()
                ) ?: getCurrentIsoDateTime()
            )
        }

    /**
     * These per-type toggles default to false when unset. changePushSettings and
     * changeNotificationSettings write the same keys.
     */
    override fun showTaskNotification(): Boolean =
        sharedPrefs.getBoolean("key:tasks_alerts_before", false)

    override fun showEventNotification(): Boolean =
        sharedPrefs.getBoolean("key:events_alerts_before", false)

    override fun showCallNotification(): Boolean =
        sharedPrefs.getBoolean("key:calls_alerts_before", false)

    override fun showActivityNotification(): Boolean =
        sharedPrefs.getBoolean("key:activities_alerts_before", false)

    override fun showFollowUpEventNotification(): Boolean =
        sharedPrefs.getBoolean("follow_up_after_events", false)

    override fun showDueTasksNotification(): Boolean =
        sharedPrefs.getBoolean("due_tasks", false)

    override fun showAllDayEventsNotification(): Boolean =
        sharedPrefs.getBoolean("all_day_events_alert", false)

    /**
     * The key contains a double underscore. It must match exactly the one used in
     * getNotificationSettings and changeNotificationSettings, or stored times will not be found.
     */
    override fun getAllDayEventsNotificationTime(): String =
        sharedPrefs.getString(
            "all_day_events_and_tasks__alerts_time",
            NotificationTimeType.NineOclock.toString()
        ) ?: NotificationTimeType.NineOclock.toString()

    override fun getDueTasksNotificationTime(): String =
        sharedPrefs.getString(
            "due_tasks_alerts_time",
            NotificationTimeType.NineOclock.toString()
        ) ?: NotificationTimeType.NineOclock.toString()

    /**
     * Falls back to the TenMinutes string when nothing is stored and returns milliseconds through
     * parseNotificationDelayTime. A stored value containing neither "minute" nor "hour" yields 0.
     */
    override fun getTaskNotificationDelayTime(): Long {
        return parseNotificationDelayTime(
            sharedPrefs.getString(
                "tasks_alerts_time",
                AlertTimeBeforeType.TenMinutes.toString()
            )
        )
    }

    override fun getEventNotificationDelayTime(): Long {
        return parseNotificationDelayTime(
            sharedPrefs.getString(
                "events_alerts_time",
                AlertTimeBeforeType.TenMinutes.toString()
            )
        )
    }

    override fun getCallNotificationDelayTime(): Long {
        return parseNotificationDelayTime(
            sharedPrefs.getString(
                "calls_alerts_time",
                AlertTimeBeforeType.TenMinutes.toString()
            )
        )
    }

    override fun getActivityNotificationDelayTime(): Long {
        return parseNotificationDelayTime(
            sharedPrefs.getString(
                "activities_alerts_time",
                AlertTimeBeforeType.TenMinutes.toString()
            )
        )
    }

    /**
     * Reads each key with the same default as the matching single getter and builds one snapshot.
     * The entity's constructor arguments are positional, so their order must follow the
     * NotificationSettingsEntity declaration: watchedEmailAlert comes second, before the event
     * flags. Reordering the constructor parameters without updating this call would silently swap
     * values.
     */
    override fun getNotificationSettings(): Single<NotificationSettingsEntity> = Single.create {
        val messageAlert =
            sharedPrefs.getBoolean("key_message_notifications", false)
        val eventAlertBefore =
            sharedPrefs.getBoolean("key:events_alerts_before", false)
        val taskAlertBefore =
            sharedPrefs.getBoolean("key:tasks_alerts_before", false)
        val callAlertBefore =
            sharedPrefs.getBoolean("key:calls_alerts_before", false)
        val activityAlertBefore =
            sharedPrefs.getBoolean("key:activities_alerts_before", false)
        val eventAlertTimeBefore = sharedPrefs.getString(
            "events_alerts_time",
            AlertTimeBeforeType.TenMinutes.toString()
        ) ?: AlertTimeBeforeType.TenMinutes.toString()
        val taskAlertTimeBefore = sharedPrefs.getString(
            "tasks_alerts_time",
            AlertTimeBeforeType.TenMinutes.toString()
        ) ?: AlertTimeBeforeType.TenMinutes.toString()
        val callAlertTimeBefore = sharedPrefs.getString(
            "calls_alerts_time",
            AlertTimeBeforeType.TenMinutes.toString()
        ) ?: AlertTimeBeforeType.TenMinutes.toString()
        val activityAlertTimeBefore = sharedPrefs.getString(
            "activities_alerts_time",
            AlertTimeBeforeType.TenMinutes.toString()
        ) ?: AlertTimeBeforeType.TenMinutes.toString()
        val allDayEventAlertTime = sharedPrefs.getString(
            "all_day_events_and_tasks__alerts_time",
            NotificationTimeType.NineOclock.toString()
        ) ?: NotificationTimeType.NineOclock.toString()
        val allDayEventAlert =
            sharedPrefs.getBoolean("all_day_events_alert", false)
        val followUpAfterEventAlert =
            sharedPrefs.getBoolean("follow_up_after_events", false)
        val dueTaskAlertTime = sharedPrefs.getString(
            "due_tasks_alerts_time",
            NotificationTimeType.NineOclock.toString()
        ) ?: NotificationTimeType.NineOclock.toString()
        val dueTaskAlert =
            sharedPrefs.getBoolean("due_tasks", false)
        val dailyAlert =
            sharedPrefs.getBoolean("key:daily_alerts", false)
        val dailyAlertTime = sharedPrefs.getString(
            "key:daily_alerts_time",
            NotificationTimeType.NineOclock.toString()
        ) ?: NotificationTimeType.NineOclock.toString()
        // Workdays are stored as a comma-joined list of ints (see changeNotificationSettings);
        // WorkdayType.getDefaultString() is used when none is stored.
        val dailyAlertWorkdays = WorkdayType.of(
            sharedPrefs.getString(
                "key:daily_alerts_workdays",
                WorkdayType.getDefaultString()
            )
        )
        val taskAssigneeAlert =
            sharedPrefs.getBoolean("key:task_assignee_change_alerts", false)
        val watchedEmailAlert =
            sharedPrefs.getBoolean("key:watched_email_alerts", false)
        val webformAlert =
            sharedPrefs.getBoolean("key:webform_alerts", false)
        val newResponseAlert =
            sharedPrefs.getBoolean("key:new_response_alerts", false)
        // All values were read before construction, so the entity reflects the preferences at the
        // moment this Single is subscribed, not when it was created.
        val entity = NotificationSettingsEntity(
            messageAlert,
            watchedEmailAlert,
            eventAlertBefore,
            taskAlertBefore,
            callAlertBefore,
            activityAlertBefore,
            eventAlertTimeBefore,
            taskAlertTimeBefore,
            callAlertTimeBefore,
            activityAlertTimeBefore,
            allDayEventAlertTime,
            allDayEventAlert,
            followUpAfterEventAlert,
            dueTaskAlertTime,
            dueTaskAlert,
            dailyAlert,
            dailyAlertTime,
            dailyAlertWorkdays,
            taskAssigneeAlert,
            webformAlert,
            newResponseAlert
        )
        it.takeIf { x -> !x.isDisposed }?.onSuccess(entity)
    }

    /**
     * Writes every key that getNotificationSettings reads, in one editor, so saving an entity and
     * reading it back returns the same values. Workdays are joined with commas, so [1, 2, 5] is
     * stored as "1,2,5" for WorkdayType.of to read back.
     */
    override fun changeNotificationSettings(settings: NotificationSettingsEntity): Completable =
        Completable.create { emitter ->
            sharedPrefs.edit()
                .putBoolean("key_message_notifications", settings.messageAlert)
                .putBoolean("key:events_alerts_before", settings.eventAlertBefore)
                .putBoolean("key:tasks_alerts_before", settings.taskAlertBefore)
                .putBoolean("key:calls_alerts_before", settings.callAlertBefore)
                .putBoolean("key:activities_alerts_before", settings.activityAlertBefore)
                .putString("events_alerts_time", settings.eventAlertTimeBefore)
                .putString("tasks_alerts_time", settings.taskAlertTimeBefore)
                .putString("calls_alerts_time", settings.callAlertTimeBefore)
                .putString("activities_alerts_time", settings.activityAlertTimeBefore)
                .putString("all_day_events_and_tasks__alerts_time", settings.allDayEventAlertTime)
                .putBoolean("all_day_events_alert", settings.allDayEventAlert)
                .putBoolean(
                    "follow_up_after_events",
                    settings.followUpAfterEventAlert
                )
                .putBoolean("due_tasks", settings.dueTaskAlert)
                .putString("due_tasks_alerts_time", settings.dueTaskAlertTime)
                .putBoolean("key:daily_alerts", settings.dailyAlert)
                .putString("key:daily_alerts_time", settings.dailyAlertTime)
                .putString("key:daily_alerts_workdays", settings.dailyAlertWorkdays.joinToString(","))
                .putBoolean(
                    "key:task_assignee_change_alerts",
                    settings.taskAssigneeAlert
                )
                .putBoolean("key:watched_email_alerts", settings.watchedEmailAlert)
                .putBoolean("key:webform_alerts", settings.webformAlert)
                .putBoolean("key:new_response_alerts", settings.newResponseAlert)
                .apply()
            emitter.takeIf { !it.isDisposed }?.onComplete()
        }

    /**
     * Updates only the three daily-alert keys. It uses the same comma-joined workday format as
     * changeNotificationSettings, so the full settings read back stay consistent.
     */
    override fun changeDailyAlertSettings(
        dailyAlert: Boolean,
        dailyAlertTime: String,
        dailyAlertWorkdays: List<Int>
    ): Completable = Completable.create { emitter ->
        sharedPrefs.edit()
            .putBoolean("key:daily_alerts", dailyAlert)
            .putString("key:daily_alerts_time", dailyAlertTime)
            .putString("key:daily_alerts_workdays", dailyAlertWorkdays.joinToString(","))
            .apply()
        emitter.takeIf { !it.isDisposed }?.onComplete()
    }

    override fun getWebformNotificationSettings(webformId: String): Single<WebformNotificationSettingsEntity> =
        backend.getWebformNotificationSettings(webformId)

    /**
     * The channel ids are wrapped in a WebformNotificationSettingsEntity to form the request body.
     * The returned entity is whatever the backend sends back.
     */
    override fun updateWebformNotificationSettings(
        webformId: String,
        channelIds: List<String>
    ): Single<WebformNotificationSettingsEntity> =
        backend.updateWebformNotificationSettings(
            webformId,
            WebformNotificationSettingsEntity(channelIds)
        )

    /**
     * On API 26 and later this opens the app's own notification settings screen, and on older
     * versions it opens the app details screen. FLAG_ACTIVITY_NEW_TASK is needed because
     * startActivity is called on a plain Context, which may not be an Activity. An exception
     * thrown by startActivity inside Completable.create is delivered to the subscriber as onError.
     */
    override fun showSystemNotificationSettings(): Completable =
        Completable.create { emitter ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            emitter.takeIf { !it.isDisposed }?.onComplete()
        }

    /**
     * Reads the system-level notification permission for the app, which is separate from every
     * preference flag stored in this class.
     */
    override fun areSystemNotificationsEnabled(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    // Converts a stored value such as "10 minutes" or "1 hour" into milliseconds.
    private fun parseNotificationDelayTime(value: String?): Long {
        // "minute" is checked before "hour", so a value containing both is read as minutes.
        // Because matching is by substring, plural forms such as "minutes" also match.
        val delayTime = if (value?.contains(MINUTE) == true) {
            // Takes the first space-separated word as the count. For "15 minutes" this gives 15,
            // and 15 × 60 000 = 900 000 ms. If the first word is not a number, toLong() throws
            // NumberFormatException to the caller.
            val minutes = value.split(" ").firstOrNull()?.toLong()
            TimeUnit.MINUTES.toMillis(minutes ?: 0)
        } else if (value?.contains(HOUR) == true) {
            // The same rule applies to hours: "2 hours" gives 2, and 2 × 3 600 000 = 7 200 000 ms.
            val hours = value.split(" ").firstOrNull()?.toLong()
            TimeUnit.HOURS.toMillis(hours ?: 0)
        } else {
            // A null value, or one with neither unit word, gives a delay of zero.
            0L
        }
        return delayTime
    }

    /**
     * These substrings are the only unit markers that parseNotificationDelayTime recognises.
     */
    private companion object {
        @Deprecated("")
        const val MINUTE = "minute"

        @Deprecated("")
        const val HOUR = "hour"
    }
}
