/*
 * Maps every Unit input to the shared CopyWebformLinkClicked UI event, discarding the input.
 */
package com.prilelin.client.features.webformdetails

import kotlin.Unit

object ButtonCopyMapper : (Unit) -> WebformDetailsView.UiEvent.CopyWebformLinkClicked {

    override fun invoke(unit: Unit) = WebformDetailsView.UiEvent.CopyWebformLinkClicked
}
