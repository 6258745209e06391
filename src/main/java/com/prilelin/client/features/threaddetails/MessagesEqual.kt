/*
 * Compares two view models only by their message lists using equalTo, so changes to the loading or
 * importance flags alone count as equal.
 */
package com.prilelin.client.features.threaddetails

import kotlinx.collections.equalTo

internal object MessagesEqual :
  (ThreadDetailsView.ViewModel, ThreadDetailsView.ViewModel) -> Boolean {
  override fun invoke(
    state: ThreadDetailsView.ViewModel,
    newState: ThreadDetailsView.ViewModel
  ) = state.messages equalTo newState.messages
}
