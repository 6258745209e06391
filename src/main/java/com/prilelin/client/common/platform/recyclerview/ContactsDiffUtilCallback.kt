/*
 * Lets DiffUtil match and compare rows of three contact-based item types by contact id and by
 * content; a row of any other Item class never matches, so on each update it is removed and
 * inserted again rather than kept.
 */
package com.prilelin.client.common.platform.recyclerview

import androidx.recyclerview.widget.DiffUtil
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

object ContactsDiffUtilCallback : DiffUtil.ItemCallback<HeterogeneousAdapter.Item>() {

  /**
   * Both rows must be the same class, so a contact that moves from a ContactItem row to a
   * ContactDuplicateItem row counts as a removal plus an insertion, not a move.
   */
  override fun areItemsTheSame(oldItem: HeterogeneousAdapter.Item, newItem: HeterogeneousAdapter.Item): Boolean {
    return when {
      oldItem is ContactItem && newItem is ContactItem -> {
        oldItem.contact.id == newItem.contact.id
      }
      oldItem is ContactDuplicateItem && newItem is ContactDuplicateItem -> {
        oldItem.contact.id == newItem.contact.id
      }
      oldItem is LiveProfileDuplicateItem && newItem is LiveProfileDuplicateItem -> {
        oldItem.contact.id == newItem.contact.id
      }
      else -> false
    }
  }

  /**
   * DiffUtil calls this only after areItemsTheSame returns true; a changed isRemoved or isSelected
   * flag counts as a change even when the contact itself is equal.
   */
  override fun areContentsTheSame(oldItem: HeterogeneousAdapter.Item, newItem: HeterogeneousAdapter.Item): Boolean {
    return when {
      oldItem is ContactItem && newItem is ContactItem -> {
        oldItem.contact == newItem.contact && oldItem.isRemoved == newItem.isRemoved
      }
      oldItem is ContactDuplicateItem && newItem is ContactDuplicateItem -> {
        oldItem.contact == newItem.contact && oldItem.isSelected == newItem.isSelected
      }
      oldItem is LiveProfileDuplicateItem && newItem is LiveProfileDuplicateItem -> {
        oldItem.contact == newItem.contact
      }
      else -> false
    }
  }

}
