/*
 * Lists social network icons in a wrapping flexbox layout and reports which one was tapped.
 * setSocialNetworks rebuilds the decoration, layout manager and adapter of the inflated
 * RecyclerView on every call. It wraps each pair in a SocialNetworkItem, and a delegate turns each
 * item into an icon whose click hands the original pair back to the caller.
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
import com.prilelin.client.domain.entities.SocialProfileEntity

class LiveProfileSocialNetworksView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates the shared container layout into this FrameLayout; setSocialNetworks then looks
        // up its RecyclerView by id.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setSocialNetworks(
        socialNetworks: List<Pair<SocialNetworksType, SocialProfileEntity>>,
        itemClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
    ) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            // Removing first keeps repeated calls from stacking another padding decoration onto
            // the list.
            removeItemDecorations()
            addItemDecoration(PaddingItemDecoration(bottomPadding = 8, rightPadding = 12))

            layoutManager = FlexboxLayoutManager(context)
            adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<SocialNetworkItem, HeterogeneousAdapter.Item>(R.layout.item_contact_social_network) {
                        // This block runs once per created view holder, so the listener is set
                        // once and reads the holder's current item at click time, which stays
                        // correct after recycling.
                        val imageView = findViewById<ImageView>(R.id.imageview_itemcontactsocialnetwork_icon)
                        imageView.setOnClickListener {
                            itemClickListener(item.networkType to item.socialProfile)
                        }
                        // Runs on every bind, swapping the icon to match the item now held by the
                        // view holder.
                        bind {
                            imageView.setImageDrawable(context.getSocialNetworkIcon(item.networkType))
                        }
                    }
                )
                setItems(socialNetworks.map {
                    SocialNetworkItem(it.first, it.second)
                })
            }
        }
    }

    /**
     * Keeps the pair's two parts as separate fields so the delegate can match this item type; the
     * click handler rebuilds the pair from them.
     */
    class SocialNetworkItem(
        val networkType: SocialNetworksType,
        val socialProfile: SocialProfileEntity
    ) : HeterogeneousAdapter.Item
}
