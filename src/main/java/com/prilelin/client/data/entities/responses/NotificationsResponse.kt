/*
 * Wraps the list of notification entities, held under the property notifications.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.NotificationEntity

data class NotificationsResponse(val notifications: List<NotificationEntity>)
