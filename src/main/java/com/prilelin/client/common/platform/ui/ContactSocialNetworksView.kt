/*
 * Shows a contact's social network icons in a RecyclerView whose items wrap across lines.
 * setSocialNetworks resets item decorations, adds padding, sets a FlexboxLayoutManager and
 * attaches a new adapter with one delegate for SocialNetworkItem. Every icon tap calls the same
 * caller-supplied listener.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getSocialNetworkIcon
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.flexbox.FlexboxLayoutManager
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.domain.entities.SocialNetworksType

class ContactSocialNetworksView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setSocialNetworks(socialNetworks: List<SocialNetworksType>, itemClickListener: () -> Unit) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            // Clearing old decorations first keeps padding from stacking when setSocialNetworks is
            // called more than once.
            removeItemDecorations()
            addItemDecoration(PaddingItemDecoration(rightPadding = 8, bottomPadding = 12))
            // FlexboxLayoutManager moves icons to a new line when a row is full.
            layoutManager = FlexboxLayoutManager(context)

            HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<SocialNetworkItem, HeterogeneousAdapter.Item>(R.layout.item_contact_social_network) {
                    val iconImage = findViewById<ImageView>(R.id.imageview_itemcontactsocialnetwork_icon)

                    // The listener is attached once per row view and takes no argument, so it
                    // cannot tell which network was tapped.
                    iconImage.setOnClickListener { itemClickListener() }

                    bind {
                        // The icon is looked up on every bind from the item's network.
                        iconImage.setImageDrawable(context.getSocialNetworkIcon(item.socialNetwork))
                    }
                })

                // Each entry becomes one icon in input order, so a duplicated entry shows twice.
                setItems(socialNetworks.map { SocialNetworkItem(it) })
            }.also { adapter = it }
        }
    }

    class SocialNetworkItem(val socialNetwork: SocialNetworksType) : HeterogeneousAdapter.Item
}
