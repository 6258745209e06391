/*
 * Groups the contact-picker settings that the fragment passes as one Koin parameter, which the
 * module forwards to the feature.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.SelectionType

internal data class ChooseContactsBundle(
    val contacts: List<RelatedContactEntity>,
    val selectionType: SelectionType,
    val requireEmail: Boolean,
    val pipelineId: String?,
    val maxContactCount: Int,
    val addWithoutContact: Boolean
)
