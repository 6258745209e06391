/*
 * Holds the status text shown in one clickable status row.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

data class RespondStatusItem(
        val status: String
) : HeterogeneousAdapter.Item
