/*
 * Adapter row for one contact with no flags; the diff callback compares only the contact.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactEntity

data class LiveProfileDuplicateItem(
    val contact: ContactEntity
): HeterogeneousAdapter.Item
