/*
 * Shows a contact's other social profiles as a vertical list, one row per network and value. The
 * constructor inflates the recycler container layout. `setOtherProfiles` sets a linear layout
 * manager, builds a new adapter with one delegate and wraps each pair as an `OtherProfileItem`. At
 * bind time each row gets the network's icon and the profile text. For three network types that
 * text may be turned into a full URL. Unlike the files view, this view adds no item decorations.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getSocialNetworkIcon
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType

class ContactOtherProfilesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    class OtherProfileItem(val type: SocialNetworksType, val profile: String) :
        HeterogeneousAdapter.Item

    fun setOtherProfiles(profiles: List<Pair<SocialNetworksType, String>>) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_container)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        val adapter = HeterogeneousAdapter()

        // Each call builds a fresh adapter, so the rows from any previous call are dropped.
        adapter += adapterDelegate<OtherProfileItem, HeterogeneousAdapter.Item>(R.layout.item_other_social_profile) {
            val iconType = findViewById<ImageView>(R.id.imageview_itemothersocialprofile_icon)
            val textName = findViewById<TextView>(R.id.textview_itemothersocialprofile_value)

            bind {
                iconType.setImageDrawable(context.getSocialNetworkIcon(item.type))
                // Bare handles are expanded to full profile URLs
                textName.text = when {
                    item.type == SocialNetworksType.Twitters && !item.profile.contains(TWITTER_DOMAIN) -> "https://$TWITTER_DOMAIN/${item.profile}"
                    item.type == SocialNetworksType.Linkedins && !item.profile.contains(LINKEDIN_DOMAIN) -> "https://$LINKEDIN_DOMAIN/in/${item.profile}"
                    // Any other network type, and values that already contain their domain, fall
                    // through to `else` and are shown exactly as given.
                    item.type == SocialNetworksType.Facebooks && !item.profile.contains(FACEBOOK_DOMAIN) -> "https://$FACEBOOK_DOMAIN/${item.profile}"
                    else -> item.profile
                }
            }
        }

        // In each pair, the first value is the network type and the second is the profile string.
        adapter.items = profiles.map { OtherProfileItem(it.first, it.second) }

        recyclerView.adapter = adapter
    }

    private companion object {
        /**
         * Each domain string serves both to detect a full URL and to build one.
         */
        private const val TWITTER_DOMAIN = "twitter.com"
        private const val LINKEDIN_DOMAIN = "linkedin.com"
        private const val FACEBOOK_DOMAIN = "facebook.com"
    }
}
