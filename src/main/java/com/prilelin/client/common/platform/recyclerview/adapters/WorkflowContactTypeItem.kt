/*
 * Wraps a workflow contact type with its display text so it can be shown as a SimpleTextAdapter
 * row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.WorkflowContactType

data class WorkflowContactTypeItem(val type: WorkflowContactType, override val text: String) : SimpleTextAdapter.Item
