/*
 * Declares notification preferences and push subscription handling. Settings fetched or changed
 * remotely return Single or Completable. The delay times, daily times and show flags are plain
 * synchronous calls, so they return on the calling thread without subscription.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.entities.PushCategoryEntity
import com.prilelin.client.domain.entities.PushConfigurationEntity
import com.prilelin.client.domain.entities.WebformNotificationSettingsEntity
import io.reactivex.Completable
import io.reactivex.Single

interface NotificationsRepository {

    fun getNotificationSettings(): Single<NotificationSettingsEntity>

    fun getPushConfiguration(): Single<PushConfigurationEntity>

    /**
     * The four delays are Long values with no unit in the signature, while the two daily times
     * below are Strings, so units and formats must be matched to the implementation.
     */
    fun getActivityNotificationDelayTime(): Long
    fun getCallNotificationDelayTime(): Long
    fun getEventNotificationDelayTime(): Long
    fun getTaskNotificationDelayTime(): Long
    fun getAllDayEventsNotificationTime(): String
    fun getDueTasksNotificationTime(): String

    /**
     * Emits three values together as a Triple of two Booleans and a String. Callers read them by
     * position, so the order is part of the contract.
     */
    fun isNotificationsEnabled(): Single<Triple<Boolean, Boolean, String>>

    fun isOneSignalSubscribed(): Single<Boolean>

    fun getPushConfirmationLastShowDate(): Single<String>

    fun showPushConfirmation(): Single<Boolean>

    fun addOneSignalSubscription(): Single<Boolean>

    fun removeOneSignalSubscription(): Completable

    fun changePushSettings(enable: Boolean): Completable

    fun changePushSettingsLater(): Completable

    /**
     * Unlike the other change methods, this returns nothing, so callers get no completion or error
     * signal from it.
     */
    fun changeOneSignalSubscription(isOneSignalSubscribed: Boolean)

    fun showSystemNotificationSettings(): Completable

    fun changePushConfiguration(categories: List<PushCategoryEntity>): Single<PushConfigurationEntity>

    fun changeNotificationSettings(notificationSettings: NotificationSettingsEntity): Completable

    fun showActivityNotification(): Boolean
    fun showCallNotification(): Boolean
    fun showTaskNotification(): Boolean
    fun showEventNotification(): Boolean
    fun showFollowUpEventNotification(): Boolean
    fun showAllDayEventsNotification(): Boolean
    fun showDueTasksNotification(): Boolean

    fun areSystemNotificationsEnabled(): Boolean

    fun changeDailyAlertSettings(show: Boolean, time: String, notifyDays: List<Int>): Completable

    fun getWebformNotificationSettings(formId:String): Single<WebformNotificationSettingsEntity>

    fun updateWebformNotificationSettings(formId:String, channelIds: List<String>): Single<WebformNotificationSettingsEntity>
}
