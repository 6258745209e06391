/*
 * Turns an assigned-to click into an AssignedToClicked event on the view's uiEvents, ignoring
 * which user was passed.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.UserEntity

class AssignedToClickHandler(
    private val view: WebformRespondDetailsView
) : (UserEntity?) -> Unit {
    override fun invoke(user: UserEntity?) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.AssignedToClicked)
    }
}
