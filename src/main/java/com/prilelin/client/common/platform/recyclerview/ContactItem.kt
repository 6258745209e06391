/*
 * Adapter row for one contact; isRemoved defaults to false, and the diff callback compares it
 * along with the contact.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactEntity

data class ContactItem(val contact: ContactEntity, val isRemoved: Boolean = false) : HeterogeneousAdapter.Item
