/*
 * Relays the three outcomes of the lost-deal reason dialog (save, skip and cancel) to the deal
 * details view as matching UI events. Saving forwards the date and reason strings unchanged. Skip
 * and cancel stay distinct events with no data.
 */
package com.prilelin.client.features.dealdetails

import com.prilelin.client.common.platform.ui.LostDealReasonBottomDialog

class LostReasonDialogListener(private val dealDetailsView: DealDetailsView) :
        LostDealReasonBottomDialog.Listener {

    /**
     * The saved event carries only date and reason.
     */
    override fun onSaveClicked(date: String, reason: String, notes: String) {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.LostReasonSaved(date, reason))
    }

    override fun onSkipClicked() {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.LostReasonSkipped)
    }

    override fun onCancelClicked() {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.LostReasonCanceled)
    }
}
