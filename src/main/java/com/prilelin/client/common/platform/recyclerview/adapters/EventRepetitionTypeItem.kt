/*
 * Wraps an EventRepetitionType as an IconedTextAdapter item. Callers supply the type and text,
 * while the rest default to no icon, the cpv_text_name color resource id and no separator.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import android.graphics.drawable.Drawable

import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.EventRepetitionType

data class EventRepetitionTypeItem(
  val type: EventRepetitionType,
  override val icon: Drawable? = null,
  override val text: String,
  override val textColor: Int = R.color.cpv_text_name,
  override val separator: Boolean = false
) : IconedTextAdapter.Item
