/*
 * Pairs a messages account with the text it supplies to SimpleTextAdapter.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.MessagesAccountEntity

data class AccountItem(
    val value: MessagesAccountEntity,
    override val text: String
) : SimpleTextAdapter.Item
