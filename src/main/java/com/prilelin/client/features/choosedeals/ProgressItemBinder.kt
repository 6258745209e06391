/*
 * Bind step for the progress row. It sets nothing, so the row stays as its layout was inflated.
 */
package com.prilelin.client.features.choosedeals

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal object ProgressItemBinder :
    (AdapterDelegateViewHolder<ChooseDealsView.ProgressBarItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ChooseDealsView.ProgressBarItem>) {}
}
