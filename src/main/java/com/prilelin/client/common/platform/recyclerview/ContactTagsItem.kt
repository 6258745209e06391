/*
 * Adapter row wrapping a list of tag entities as one item compared by reference.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.TagEntity

class ContactTagsItem(
    val tags: List<TagEntity>
) : HeterogeneousAdapter.Item
