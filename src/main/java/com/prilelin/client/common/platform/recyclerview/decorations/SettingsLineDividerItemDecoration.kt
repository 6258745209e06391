package com.prilelin.client.common.platform.recyclerview.decorations

import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTitleItemDelegate

/**
 * Divider for settings forms: a line between two neighbouring setting rows that reach the list's
 * edges. No line is drawn under the last row or where the next row is a different kind of row
 * (a title or a blank spacer), so sections stay apart.
 */
class SettingsLineDividerItemDecoration : LineDividerItemDecoration(startDividerPadding = 16, endDividerPadding = 0) {

    // The next row may not be laid out yet when offsets are asked for, so the line is drawn over
    // the bottom edge of the row.
    override val reservesLineSpace: Boolean = false

    override fun hasDivider(parent: RecyclerView, position: Int): Boolean {
        val adapter = parent.adapter ?: return false
        if (position == RecyclerView.NO_POSITION || position >= adapter.itemCount - 1) return false
        val holder = parent.findViewHolderForAdapterPosition(position)
        val next = parent.findViewHolderForAdapterPosition(position + 1)
        return !isSectionRow(holder) && !isSectionRow(next)
    }

    private fun isSectionRow(holder: RecyclerView.ViewHolder?): Boolean =
        holder is SettingsTitleItemDelegate.ViewHolder || holder is SettingsEmptyItemDelegate.ViewHolder
}
