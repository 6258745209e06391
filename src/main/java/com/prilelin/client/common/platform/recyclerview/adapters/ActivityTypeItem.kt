/*
 * Pairs an activity type with the text it supplies to SimpleTextAdapter.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.ActivityTypeEntity

data class ActivityTypeItem(
    val type: ActivityTypeEntity,
    override val text: String
) : SimpleTextAdapter.Item
