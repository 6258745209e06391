/*
 * True when the view model's suggestedContacts list holds at least one entry.
 */
package com.prilelin.client.features.webformrespond.page

object HasSuggestedContacts: (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) = model.suggestedContacts.isNotEmpty()
}
