/*
 * Hands the view model's whole message list to the adapter through accept on each call.
 */
package com.prilelin.client.features.threaddetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class MessagesAdapterUpdater(
  private val adapter: HeterogeneousAdapter
) : (ThreadDetailsView.ViewModel) -> Unit {
  override fun invoke(model: ThreadDetailsView.ViewModel) {
    adapter.accept(model.messages)
  }
}
