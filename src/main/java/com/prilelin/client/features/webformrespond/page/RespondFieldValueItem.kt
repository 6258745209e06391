/*
 * Holds one field row: optional icon key, required label and optional value text.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

data class RespondFieldValueItem(
        val iconId: String?,
        val label: String,
        val value: String?
) : HeterogeneousAdapter.Item
