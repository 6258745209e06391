/*
 * Adapter row holding a single privacy type; as a plain class, it is compared by reference.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.PrivacyType

class PrivacyItem (val privacyType: PrivacyType) : HeterogeneousAdapter.Item
