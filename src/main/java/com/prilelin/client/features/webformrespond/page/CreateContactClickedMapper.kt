/*
 * Maps every Unit emission to the single CreateContactClicked event object, which carries no data.
 */
package com.prilelin.client.features.webformrespond.page

import kotlin.Unit

object CreateContactClickedMapper: (Unit) -> WebformRespondDetailsView.UiEvent.CreateContactClicked {
    override fun invoke(unit: Unit) =
        WebformRespondDetailsView.UiEvent.CreateContactClicked
}
