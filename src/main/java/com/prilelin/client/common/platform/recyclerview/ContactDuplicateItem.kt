/*
 * Wraps one contact and a selection flag as an adapter row; the diff callback compares both.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactEntity

data class ContactDuplicateItem(
    val contact: ContactEntity,
    val isSelected: Boolean
): HeterogeneousAdapter.Item
