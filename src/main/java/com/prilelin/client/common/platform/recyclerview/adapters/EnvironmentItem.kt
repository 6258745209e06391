/*
 * Pairs an EnvironmentEntity with its display text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.evironment.EnvironmentEntity

data class EnvironmentItem(
  val value: EnvironmentEntity,
  override val text: String
) : SimpleTextAdapter.Item
