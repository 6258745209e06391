/*
 * Reports two view models as equal when equalTo finds their item lists equal; no other field of
 * the models is compared.
 */
package com.prilelin.client.features.socialinfo.signals.page

import kotlinx.collections.equalTo

internal object SignalsItemsEquality : (SignalsPageView.ViewModel, SignalsPageView.ViewModel) -> Boolean {
    override fun invoke(state: SignalsPageView.ViewModel, newState: SignalsPageView.ViewModel): Boolean =
        state.items equalTo newState.items
}
