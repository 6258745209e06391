/*
 * Forwards the three outcomes of the lost-reason bottom dialog to the view's uiEvents as distinct
 * events, one per callback.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.ui.LostDealReasonBottomDialog
import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

class LostReasonDialogListener (private val view: NewDealDetailsView) : LostDealReasonBottomDialog.Listener {
    /**
     * The three strings pass through unchanged in date, reason, notes order; no parsing happens
     * here.
     */
    override fun onSaveClicked(date: String, reason: String, notes: String) {
        view.uiEvents.accept(UiEvent.LostReasonSaved(date, reason, notes))
    }

    override fun onSkipClicked() {
        view.uiEvents.accept(UiEvent.LostReasonSkipped)
    }

    override fun onCancelClicked() {
        view.uiEvents.accept(UiEvent.LostReasonCanceled)
    }
}
