/*
 * Describes one IconedTextAdapter row keyed by menuId. By default it has no icon, no separator and
 * the cpv_text_name color resource.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import android.graphics.drawable.Drawable

import com.prilelin.client.common.R

data class OptionsMenuItem(
	val menuId: String,
	override val icon: Drawable? = null,
	override val text: String,
	override val textColor: Int = R.color.cpv_text_name,
	override val separator: Boolean = false
) : IconedTextAdapter.Item
