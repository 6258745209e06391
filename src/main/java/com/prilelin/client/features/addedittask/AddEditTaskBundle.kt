/*
 * Holds the initial values for the add/edit task screen, such as a preset due date, linked
 * contacts and deals, and completion state.
 */
package com.prilelin.client.features.addedittask

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * Unlike the list fields and dueDateType, the nullable fields have no defaults, so every caller
 * must pass them, even as null.
 */
data class AddEditTaskBundle(
    val activityId: String?,
    val date: String?,
    val dueDateType: DueDateType = DueDateType.Today,
    val contacts: List<RelatedContactEntity> = emptyList(),
    val deals: List<DealEntity> = emptyList(),
    val newDeals: List<NewDealEntity> = emptyList(),
    val name: String?,
    val description: String?,
    val isCompleted: Boolean,
    val backToDetails: Boolean
)
