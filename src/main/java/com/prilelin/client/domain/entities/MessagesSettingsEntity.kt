/*
 * Holds the default email address and whether email tracking starts enabled.
 */
package com.prilelin.client.domain.entities

data class MessagesSettingsEntity(
    val defaultEmailTracking: Boolean,
    val defaultEmail: String,
)
