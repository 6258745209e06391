/*
 * True when the view model holds at least one message.
 */
package com.prilelin.client.features.threaddetails

internal object MessagesNotEmpty : (ThreadDetailsView.ViewModel) -> Boolean {
  override fun invoke(model: ThreadDetailsView.ViewModel) = model.messages.isNotEmpty()
}
