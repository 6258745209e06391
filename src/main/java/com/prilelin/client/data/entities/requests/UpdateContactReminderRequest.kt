/*
 * Pairs an ID with an integer period for a contact reminder update.
 */
package com.prilelin.client.data.entities.requests

data class UpdateContactReminderRequest(
    val id: String,
    val period: Int
)
