/*
 * Binds a view model by handing its items list to the HeterogeneousAdapter's accept method;
 * nothing else in the model is used.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

class ItemsBinder(
    private val adapter: HeterogeneousAdapter
) : (WebformRespondDetailsView.ViewModel) -> Unit {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) {
        adapter.accept(model.items)
    }
}
