/*
 * Turns mobile notifications for a webform on or off by reading its current notification channels,
 * rebuilding the list and writing it back. It then emits the mobileSubscriptionEnabled flag from
 * the repository's result.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Single

class UpdateWebformNotificationSettingsUseCase(
    private val repository: NotificationsRepository
) : UseCase {

    operator fun invoke(webformId: String, enable: Boolean): Single<Boolean> =
        repository.getWebformNotificationSettings(webformId)
            .flatMap { settings ->
                val newChannelIds = settings.channelIds.filter { it != "mobile" }.toMutableList()
                // Removing every "mobile" entry first and adding it back only when enabling keeps
                // it present at most once. For example, [x, mobile] with enable false becomes [x],
                // and [x] with enable true becomes [x, mobile].
                if (enable) newChannelIds.add("mobile")

                repository.updateWebformNotificationSettings(webformId, newChannelIds)
            }
            .map { it.mobileSubscriptionEnabled }
}
