/*
 * Copies the user's push preferences from the push configuration into the local alert settings.
 * Each flag comes from one category's android channel. The daily alert settings are written first
 * and the notification settings second; they are chained with andThen, so if the first write fails
 * the second never runs.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.entities.PushConfigurationEntity
import com.prilelin.client.domain.repositories.AgendaRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import io.reactivex.Completable

class InitPushConfigurationUseCase(
    private val notificationsRepository: NotificationsRepository,
    private val agendaRepository: AgendaRepository,
) : UseCase {

    operator fun invoke(): Completable = notificationsRepository
        .getPushConfiguration()
        .flatMapCompletable { configuration: PushConfigurationEntity ->
            val dailyAlertEnabled = configuration.categories
                .firstOrNull { category -> category.id == "daily" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false
            // Drives taskAssigneeAlert in the notification settings.
            val dailyTaskAlertEnabled = configuration.categories
                .firstOrNull { category -> category.id == "tasks_notifications" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false
            // Drives webformAlert.
            val dailyWebformAlertEnabled = configuration.categories
                .firstOrNull { category -> category.id == "webforms_notifications" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false
            // Drives newResponseAlert, which is kept apart from the webformAlert flag above.
            val webformsNotificationsEnabled = configuration.categories
                .firstOrNull { category -> category.id == "webforms_granular_notifications" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false

            // The "marketing_notifications" category drives messageAlert, and
            // "tw_notifications" drives watchedEmailAlert.
            val pushNotificationsEnabled = configuration.categories
                .firstOrNull { category -> category.id == "marketing_notifications" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false
            val whatsNewEnabled = configuration.categories
                .firstOrNull { category -> category.id == "tw_notifications" }
                ?.channels
                ?.firstOrNull { channel -> channel.channelId == "android" }
                ?.status
                ?: false

            // The daily alert keeps the stored time and workdays from the agenda repository, and
            // only its enabled flag comes from the push configuration; the inner configuration
            // parameter shadows the outer one. The notification settings are then read again and
            // copied, so every field other than the five alerts keeps its current value.
            agendaRepository.getDailyAlertConfiguration().flatMapCompletable { configuration: DailyAlertConfigurationEntity ->
                notificationsRepository.changeDailyAlertSettings(
                    dailyAlertEnabled,
                    time = configuration.alertAt,
                    notifyDays = configuration.workdays,
                )
            }.andThen(
                notificationsRepository.getNotificationSettings().flatMapCompletable { notificationSettings: NotificationSettingsEntity ->
                    notificationsRepository.changeNotificationSettings(
                        notificationSettings.copy(
                            messageAlert = pushNotificationsEnabled,
                            watchedEmailAlert = whatsNewEnabled,
                            taskAssigneeAlert = dailyTaskAlertEnabled,
                            webformAlert = dailyWebformAlertEnabled,
                            newResponseAlert = webformsNotificationsEnabled,
                        )
                    )
                }
            )
        }
}
