/*
 * IconedTextAdapter item keyed by menuId; its defaults give typeId "custom", no icon, no separator
 * and the cpv_text_name color.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import android.graphics.drawable.Drawable
import com.prilelin.client.common.R

data class ActivityOptionsMenuItem(
    val menuId: String,
    val typeId: String = "custom",
    override val icon: Drawable? = null,
    override val text: String,
    override val textColor: Int = R.color.cpv_text_name,
    override val separator: Boolean = false,
) : IconedTextAdapter.Item
