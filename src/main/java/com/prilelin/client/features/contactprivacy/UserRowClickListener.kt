/*
 * Turns a tap on a user row into a UserClicked event on the view's uiEvents, taking the user from
 * the holder's item at click time.
 */
package com.prilelin.client.features.contactprivacy

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class UserRowClickListener(
        private val privacyView: ContactPrivacyView,
        private val holder: AdapterDelegateViewHolder<ContactPrivacyView.UserItem>
) : View.OnClickListener {
    override fun onClick(item: View) =
            privacyView.uiEvents.accept(ContactPrivacyView.UiEvent.UserClicked(holder.item.user))
}
