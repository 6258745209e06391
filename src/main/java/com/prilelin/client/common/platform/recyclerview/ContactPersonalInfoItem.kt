/*
 * Adapter row pairing a contact with an owner user; both may be null, so code reading this row
 * must handle either being missing.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.UserEntity

class ContactPersonalInfoItem(val contact: ContactEntity?, val owner: UserEntity?) : HeterogeneousAdapter.Item
