/*
 * Asks the notifications repository whether system notifications are enabled and returns its
 * answer unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

class GetSystemNotificationsSettingsUseCase(private val repository: NotificationsRepository) : UseCase {
    operator fun invoke() = repository.areSystemNotificationsEnabled()
}
