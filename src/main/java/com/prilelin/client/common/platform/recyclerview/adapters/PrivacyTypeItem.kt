/*
 * Wraps a privacy type with its display text so it can be shown as a SimpleTextAdapter row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.PrivacyType

data class PrivacyTypeItem(val type: PrivacyType, override val text: String) : SimpleTextAdapter.Item
