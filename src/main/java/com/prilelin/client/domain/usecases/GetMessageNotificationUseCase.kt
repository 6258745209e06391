package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NotificationEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Single

class GetMessageNotificationUseCase constructor(
    private val repository: MessagesRepository
) : UseCase {

    /**
     * includeSingular, includeBulk and onlyMuted are the tracking screen's filter. They reach the
     * server with the tracking events call, and a notification is kept only when its tracked
     * message is among the ones those events belong to.
     */
    operator fun invoke(limit: Int, isRead: Boolean, includeSingular: Boolean, includeBulk: Boolean, onlyMuted: Boolean): Single<List<NotificationEntity>> =
        repository.getEmailTrackingEvents(limit, includeSingular, includeBulk, onlyMuted).flatMap { events ->
            val trackedIds = events.map { it.trackedId }.toSet()
            repository.getNotifications(limit, isRead).map { notifications ->
                notifications.filter { (it.isMessageOpenedType || it.isLinkClickedType) && it.trackedId in trackedIds }
            }
        }
}
