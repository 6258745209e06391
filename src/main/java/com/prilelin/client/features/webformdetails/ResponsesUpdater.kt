/*
 * Hands the view model's whole responses list to the heterogeneous adapter on every call, whatever
 * else in the model changed.
 */
package com.prilelin.client.features.webformdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

class ResponsesUpdater(
    private val adapter: HeterogeneousAdapter,
) : (WebformDetailsView.ViewModel) -> Unit {

    override fun invoke(model: WebformDetailsView.ViewModel) {
        adapter.accept(model.responses)
    }
}
