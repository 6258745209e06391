/*
 * Maps a toolbar menu click to ShowFiltersClicked, but only for the filters item id. Any other
 * item throws IllegalArgumentException, which errors the Rx stream carrying it.
 */
package com.prilelin.client.features.workflowleads

import android.view.MenuItem

import com.prilelin.client.common.R

internal object WorkflowLeadsViewFiltersClickMapper : (MenuItem) -> WorkflowLeadsView.UiEvent.ShowFiltersClicked {
    override fun invoke(it: MenuItem): WorkflowLeadsView.UiEvent.ShowFiltersClicked {
        if (it.itemId == R.id.menuitem_filters) {
            return WorkflowLeadsView.UiEvent.ShowFiltersClicked
        }
        throw IllegalArgumentException()
    }
}
