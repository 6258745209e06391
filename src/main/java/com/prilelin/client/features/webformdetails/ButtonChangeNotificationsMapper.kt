/*
 * Maps every Unit input to the single ChangeNotificationsClicked UI event, ignoring the input.
 */
package com.prilelin.client.features.webformdetails

import kotlin.Unit

object ButtonChangeNotificationsMapper : (Unit) -> WebformDetailsView.UiEvent.ChangeNotificationsClicked {

    override fun invoke(unit: Unit) = WebformDetailsView.UiEvent.ChangeNotificationsClicked
}
