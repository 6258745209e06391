/*
 * Pairs a call resolution with the text it supplies to SimpleTextAdapter.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.CallResolution

data class CallResolutionItem(
    val resolution: CallResolution,
    override val text: String
) : SimpleTextAdapter.Item
