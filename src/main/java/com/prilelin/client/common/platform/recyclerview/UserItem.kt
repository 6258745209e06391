/*
 * Wraps a possibly null user as a row item for HeterogeneousAdapter.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.UserEntity

class UserItem(val user: UserEntity?) : HeterogeneousAdapter.Item
