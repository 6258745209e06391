/*
 * Leaves hint rows as inflated: it attaches no listeners and registers no bind block.
 */
package com.prilelin.client.features.contactprivacy

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal object HintItemBinder : (AdapterDelegateViewHolder<ContactPrivacyView.HintItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<ContactPrivacyView.HintItem>) {
    }
}
