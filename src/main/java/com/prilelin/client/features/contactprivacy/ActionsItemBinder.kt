/*
 * Wires the actions row of the contact privacy list so that taps on its two text views push
 * AddGroupClicked or AddUserClicked into the view's uiEvents. The listeners are attached once in
 * invoke, before any item is bound.
 */
package com.prilelin.client.features.contactprivacy

import android.view.View

import androidx.core.content.ContextCompat

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

internal class ActionsItemBinder(
    private val contactPrivacyView: ContactPrivacyView
) : (AdapterDelegateViewHolder<ContactPrivacyView.ActionsItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<ContactPrivacyView.ActionsItem>) {
        holder.itemView
            .findViewById<View>(R.id.textview_itemprivacyactions_add_group)
            .setOnClickListener {
                contactPrivacyView.uiEvents.accept(ContactPrivacyView.UiEvent.AddGroupClicked)
            }
        holder.itemView
            .findViewById<View>(R.id.textview_itemprivacyactions_add_user)
            .setOnClickListener {
                contactPrivacyView.uiEvents.accept(ContactPrivacyView.UiEvent.AddUserClicked)
            }
        // The bind block reruns on each bind and always sets the fully rounded bordered
        // background, because this row never joins a block of neighbouring rows.
        holder.bind {
            holder.itemView.background =
                ContextCompat.getDrawable(holder.context, R.drawable.background_rounded_full_bordered)
        }
    }
}
