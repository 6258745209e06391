/*
 * Turns a tap on a group row into a GroupClicked event on the view's uiEvents, taking the group
 * from the holder's item at click time.
 */
package com.prilelin.client.features.contactprivacy

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class GroupRowClickListener(
        private val privacyView: ContactPrivacyView,
        private val holder: AdapterDelegateViewHolder<ContactPrivacyView.GroupItem>
) : View.OnClickListener {
    override fun onClick(item: View) =
            privacyView.uiEvents.accept(ContactPrivacyView.UiEvent.GroupClicked(holder.item.group))
}
