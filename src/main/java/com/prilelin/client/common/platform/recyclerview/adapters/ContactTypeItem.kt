/*
 * Pairs a contact type with the text a simple text adapter shows.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.ContactType

data class ContactTypeItem(
    val type: ContactType,
    override val text: String
) : SimpleTextAdapter.Item
