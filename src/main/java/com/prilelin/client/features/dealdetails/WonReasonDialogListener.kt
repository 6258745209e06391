/*
 * Relays the save, skip and cancel buttons of the won-deal reason dialog to the deal details view
 * as UI events. Skip and cancel carry no data.
 */
package com.prilelin.client.features.dealdetails

import com.prilelin.client.common.platform.ui.WonDealReasonBottomDialog

class WonReasonDialogListener(private val dealDetailsView: DealDetailsView) :
        WonDealReasonBottomDialog.Listener {

    /**
     * Amount, date and reason are forwarded unchanged as strings, in that order; unlike the
     * lost-deal listener, no dialog field is dropped.
     */
    override fun onSaveClicked(amount: String, date: String, reason: String) {
        dealDetailsView.uiEvents.accept(
                DealDetailsView.UiEvent.WonReasonSaved(
                        amount,
                        date,
                        reason
                )
        )
    }

    override fun onSkipClicked() {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.WonReasonSkipped)
    }

    override fun onCancelClicked() {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.WonReasonCanceled)
    }
}
