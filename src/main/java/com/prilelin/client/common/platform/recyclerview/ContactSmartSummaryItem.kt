/*
 * Adapter row of summary fields, each a summary type paired with its text, plus the contact's
 * first name.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SmartSummaryType

class ContactSmartSummaryItem(
    val summaryFields: List<Pair<SmartSummaryType, String>>,
    val contactFirstName: String
) : HeterogeneousAdapter.Item
