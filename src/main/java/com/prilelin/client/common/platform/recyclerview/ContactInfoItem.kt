/*
 * Bundles phone, email and address field lists into one adapter row; as a plain class, two
 * instances are equal only by reference.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.FieldEntity

class ContactInfoItem(val phones: List<FieldEntity>,
                      val emails: List<FieldEntity>,
                      val addresses: List<FieldEntity>) : HeterogeneousAdapter.Item
