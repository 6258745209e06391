/*
 * Forwards the three outcomes of the won-reason bottom dialog to the view's uiEvents as distinct
 * events, one per callback.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.ui.WonDealReasonBottomDialog
import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

class WonReasonDialogListener(private val view: NewDealDetailsView) : WonDealReasonBottomDialog.Listener {
    /**
     * Amount, date and reason pass through unchanged in that order; no parsing happens here.
     */
    override fun onSaveClicked(amount: String, date: String, reason: String) {
        view.uiEvents.accept(UiEvent.WonReasonSaved(amount, date, reason))
    }

    override fun onSkipClicked() {
        view.uiEvents.accept(UiEvent.WonReasonSkipped)
    }

    override fun onCancelClicked() {
        view.uiEvents.accept(UiEvent.WonReasonCanceled)
    }
}
