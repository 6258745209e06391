/*
 * Wraps a message template entity with its display text so it can be shown as a SimpleTextAdapter
 * row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.MessageTemplateEntity

data class TemplateItem(val template: MessageTemplateEntity, override val text: String): SimpleTextAdapter.Item
