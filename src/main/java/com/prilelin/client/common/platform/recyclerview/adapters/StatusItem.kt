/*
 * Wraps a deal status type with its display text so it can be shown as a SimpleTextAdapter row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.DealStatusType

data class StatusItem(val status: DealStatusType, override val text: String): SimpleTextAdapter.Item
