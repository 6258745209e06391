/*
 * Lists declined social profiles in a RecyclerView inflated into this frame. setDeclinedProfiles
 * wraps each (network type, profile) pair in a DeclinedProfileItem and builds a one-delegate
 * adapter whose rows are filled by the shared bindProfile function. The options callback is
 * captured in that delegate, so it is replaced along with the list. The title line is part of
 * every row's layout but shows only on the row at adapter position 0.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

/**
 * The social profiles the user declined for a contact, one row each; the more icon of a row asks
 * for that profile's options. The first row carries the list's title.
 */
class ContactDeclinedProfilesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The container layout supplies the RecyclerView that setDeclinedProfiles looks up by id.
     */
    init {
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setDeclinedProfiles(
        declinedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>,
        optionsClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
    ) {
        // Each call installs a new layout manager and adapter, replacing any earlier list and
        // listener.
        findViewById<RecyclerView>(R.id.recyclerview_container).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

            val profileDelegate = adapterDelegate<DeclinedProfileItem, HeterogeneousAdapter.Item>(
                R.layout.item_declined_profile
            ) {
                // The holder's current item is read at tap time, so a reused holder reports the
                // row it shows now, rebuilt as a pair.
                findViewById<View>(R.id.imageview_itemdeclinedrofile_more).setOnClickListener {
                    optionsClickListener(item.type to item.profile)
                }

                val textTitle = findViewById<TextView>(R.id.textview_itemdeclinedprofiles_title)
                val imageAvatar = findViewById<AvatarView>(R.id.imageview_itemdeclinedrofile_avatar)
                val iconType = findViewById<ImageView>(R.id.imageview_itemdeclinedrofile_type)
                val textName = findViewById<TextView>(R.id.textview_itemdeclinedrofile_name)
                val textNickname = findViewById<TextView>(R.id.textview_itemdeclinedrofile_nickname)
                val textDescription = findViewById<TextView>(R.id.textview_itemdeclinedrofile_description)

                bind {
                    textTitle.text = getString(R.string.suggested_profile_declined)
                    // Title visibility is reset on each bind, because a holder that showed the
                    // first row may be reused further down.
                    textTitle.isVisible = adapterPosition == 0
                    bindProfile(context, item.type, item.profile, imageAvatar, iconType, textName, textNickname, textDescription)
                }
            }

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(profileDelegate)
            }
            adapter.setItems(declinedProfiles.map { DeclinedProfileItem(it.first, it.second) })
            recyclerView.adapter = adapter
        }
    }

    /**
     * Row model for one declined profile. Being a HeterogeneousAdapter.Item lets the delegate
     * typed on it take the row.
     */
    class DeclinedProfileItem(
        val type: SocialNetworksType,
        val profile: SocialProfileEntity
    ) : HeterogeneousAdapter.Item
}
