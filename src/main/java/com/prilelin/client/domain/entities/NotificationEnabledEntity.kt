/*
 * Holds one flag saying whether notifications are switched on.
 */
package com.prilelin.client.domain.entities

data class NotificationEnabledEntity(
    val enabled: Boolean
)
