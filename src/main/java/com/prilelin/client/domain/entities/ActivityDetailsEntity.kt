/*
 * Holds the typed payloads of an activity, and any of the six may be null.
 */
package com.prilelin.client.domain.entities

data class ActivityDetailsEntity(
    val event: EventEntity?,
    val task: TaskEntity?,
    val call: CallEntity?,
    val deal: DealEntity?,
    val newDeal: NewDealEntity?,
    val note: NoteEntity?
)
