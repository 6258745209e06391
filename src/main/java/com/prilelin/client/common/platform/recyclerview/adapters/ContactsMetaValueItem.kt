/*
 * Pairs a ContactsMetaValueEntity with the display text that SimpleTextAdapter.Item requires.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.ContactsMetaValueEntity

data class ContactsMetaValueItem(
  val metaValue: ContactsMetaValueEntity,
  override val text: String): SimpleTextAdapter.Item
