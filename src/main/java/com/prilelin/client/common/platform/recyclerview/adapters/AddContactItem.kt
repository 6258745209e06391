/*
 * Pairs an optional contact type with the text it supplies to SimpleTextAdapter.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.ContactType

data class AddContactItem(
    val type: ContactType?,
    override val text: String
) : SimpleTextAdapter.Item
