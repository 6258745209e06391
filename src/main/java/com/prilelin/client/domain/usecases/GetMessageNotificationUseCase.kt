package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NotificationEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Single

class GetMessageNotificationUseCase constructor(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(limit: Int, isRead: Boolean): Single<List<NotificationEntity>> =
        repository.getNotifications(limit, isRead).map { notifications ->
            notifications.filter { it.isMessageOpenedType || it.isLinkClickedType }
        }
}
