package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.DataFieldMemberEntity

/**
 * The contact's data fields after an edit.
 */
data class ChangeDataFieldsSharedEvent(
    override val eventId: String,
    val fields: List<DataFieldMemberEntity>
) : SharedEvent
