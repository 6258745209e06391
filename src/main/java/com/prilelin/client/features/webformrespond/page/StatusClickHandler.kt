/*
 * Emits StatusClicked on the view's uiEvents each time it is invoked, taking no arguments.
 */
package com.prilelin.client.features.webformrespond.page

class StatusClickHandler(
    private val view: WebformRespondDetailsView
) : () -> Unit {
    override fun invoke() {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.StatusClicked)
    }
}
