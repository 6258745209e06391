/*
 * A FrameLayout that inflates a RecyclerView container and shows a list of social profiles for a
 * single network type. Each call to setProfiles installs a new LinearLayoutManager and
 * HeterogeneousAdapter with two delegates: a generic row bound from SocialNetworkProfileItem and a
 * richer Twitter row bound from TwitterProfilesItem. The type argument is fixed for the call, so
 * every profile in that call is wrapped in the same item class and gets the same layout. Row taps
 * and the "more" button pass pairs built from the bound item back to the caller's two listeners.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getSocialNetworkIcon
import android.util.AttributeSet
import android.view.View
import android.view.visibility
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import java.text.NumberFormat
import java.util.Locale

class ContactSocialProfilesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating with this view as the root attaches the container layout, which provides the
        // recyclerview_container that setProfiles looks up.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Every call replaces the layout manager and adapter, so earlier items and listeners are
     * dropped. An empty profiles list gives an empty adapter.
     */
    fun setProfiles(type: SocialNetworksType,
                    profiles: List<SocialProfileEntity>,
                    showProfileListener: (Pair<String, SocialNetworksType>) -> Unit,
                    showProfileOptionsListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit) {
        with (findViewById<RecyclerView>(R.id.recyclerview_container)) {
            layoutManager = LinearLayoutManager(context)
            adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<SocialNetworkProfileItem, HeterogeneousAdapter.Item>(R.layout.item_social_profile) {
                        // The profile listener fires only when profileUrl is non-null, so taps on
                        // a row without a URL do nothing.
                        itemView.setOnClickListener {
                            item.profile.profileUrl?.let { showProfileListener(it to item.type) }
                        }

                        // Unlike the row tap, the options button fires whether or not a URL
                        // exists.
                        findViewById<View>(R.id.imageview_itemsocialprofile_more).setOnClickListener {
                            showProfileOptionsListener(item.type to item.profile)
                        }

                        // These lookups run once when a view holder is created, and the bind block
                        // below reuses them each time a new item is bound.
                        val avatar = findViewById<AvatarView>(R.id.imageview_itemsocialprofile_avatar)
                        val type = findViewById<ImageView>(R.id.imageview_itemsocialprofile_type)
                        val name = findViewById<TextView>(R.id.textview_itemsocialprofile_name)
                        val nickname = findViewById<TextView>(R.id.textview_itemsocialprofile_nickname)
                        val description = findViewById<TextView>(R.id.textview_itemsocialprofile_description)

                        bind {
                            // A null name is passed as an empty string because setAvatar takes the
                            // name as a second argument next to the avatar URL.
                            avatar.setAvatar(item.profile.avatarUrl, item.profile.name ?: "", cornerRadius = AVATAR_CORNER_RADIUS)
                            // The network icon comes from the item's own type, which is why the
                            // generic item carries a type field.
                            type.setImageDrawable(context.getSocialNetworkIcon(item.type))
                            name.text = item.profile.name
                            // Only a null screenName falls back to profileId; an empty screenName
                            // is shown as is.
                            nickname.text = item.profile.screenName ?: item.profile.profileId
                            // A null description also falls through to aboutMe, which may itself
                            // be null and leave the text empty.
                            description.text = item.profile.description?.takeIf { it.isNotEmpty() } ?: item.profile.aboutMe

                            // Visible when either field is non-empty; an empty description falls
                            // back to aboutMe.
                            description.visibility = if (item.profile.description?.isNotEmpty() == true
                                || item.profile.aboutMe?.isNotEmpty() == true) View.VISIBLE else View.GONE

                        }
                    }
                )
                // TwitterProfilesItem has no type field, so this delegate hard-codes
                // SocialNetworksType.Twitters in both callbacks.
                addDelegate(
                    adapterDelegate<TwitterProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_social_profile_twitter) {
                        itemView.setOnClickListener {
                            item.profile.profileUrl?.let { showProfileListener(it to SocialNetworksType.Twitters) }
                        }

                        findViewById<View>(R.id.imageview_itemsocialprofiletwitter_more).setOnClickListener {
                            showProfileOptionsListener(SocialNetworksType.Twitters to item.profile)
                        }

                        val avatar = findViewById<AvatarView>(R.id.imageview_itemsocialprofiletwitter_avatar)
                        val name = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_name)
                        val nickname = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_nickname)
                        val description = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_description)
                        val url = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_url)
                        val urlSeparator = findViewById<View>(R.id.view_itemsocialprofiletwitter_url_separator)
                        val urlGroup = findViewById<Group>(R.id.group_itemsocialprofiletwitter_url)
                        val address = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_address)
                        val addressSeparator = findViewById<View>(R.id.view_itemsocialprofiletwitter_address_separator)
                        val addressGroup = findViewById<Group>(R.id.group_itemsocialprofiletwitter_address)
                        val tweetsCount = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_tweets_count)
                        val followersCount = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_followers_count)
                        val friendsCount = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_friends_count)
                        val listedCount = findViewById<TextView>(R.id.textview_itemsocialprofiletwitter_listed_count)

                        bind {
                            avatar.setAvatar(item.profile.avatarUrl, item.profile.name ?: "", cornerRadius = AVATAR_CORNER_RADIUS)
                            name.text = item.profile.name
                            // The handle gets an "@" prefix, for example "abc" becomes "@abc",
                            // while the profileId fallback is shown without it.
                            nickname.text = item.profile.screenName?.let { "@$it" } ?: item.profile.profileId
                            description.text = item.profile.description?.takeIf { it.isNotEmpty() } ?: item.profile.aboutMe

                            // Uses the same visibility rule as the generic row, so text and
                            // visibility stay consistent.
                            description.visibility = if (item.profile.description?.isNotEmpty() == true
                                || item.profile.aboutMe?.isNotEmpty() == true) View.VISIBLE else View.GONE

                            url.text = item.profile.url
                            address.text = item.profile.location

                            // The URL separator appears only when both url and location are
                            // non-empty, while the address separator appears when at least one of
                            // them is.
                            urlSeparator.visibility(item.profile.url?.isNotEmpty() == true && item.profile.location?.isNotEmpty() == true)
                            addressSeparator.visibility(item.profile.url?.isNotEmpty() == true || item.profile.location?.isNotEmpty() == true)

                            // These calls pass a nullable Boolean, which is null when the field
                            // itself is null, unlike the "== true" checks above.
                            urlGroup.visibility(item.profile.url?.isNotEmpty())
                            addressGroup.visibility(item.profile.location?.isNotEmpty())

                            // Formatting with Locale.US groups digits with commas whatever the
                            // device locale, so 12345 is shown as "12,345". A new formatter is
                            // made for each count on every bind.
                            tweetsCount.text = NumberFormat.getInstance(Locale.US).format(item.profile.tweetsCount)
                            followersCount.text = NumberFormat.getInstance(Locale.US).format(item.profile.followersCount)
                            friendsCount.text = NumberFormat.getInstance(Locale.US).format(item.profile.friendsCount)
                            listedCount.text = NumberFormat.getInstance(Locale.US).format(item.profile.listedCount)
                        }
                    }
                )

                // Sized to the profile count, because exactly one item is added per profile.
                val items = ArrayList<HeterogeneousAdapter.Item>(profiles.size)

                profiles.forEach { profile ->
                    items.add(when (type) {
                        SocialNetworksType.Twitters -> TwitterProfilesItem(profile)
                        else -> SocialNetworkProfileItem(type, profile)
                    })
                }

                // Items are set only after both delegates are registered, so each item class
                // already has a delegate to bind it.
                setItems(items)
            }
        }
    }

    /**
     * The type is stored next to the profile because this one item class serves every non-Twitter
     * network.
     */
    class SocialNetworkProfileItem(val type: SocialNetworksType,
                                   val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class TwitterProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class FacebookProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class LinkedInProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class AngelListsProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class FoursquareProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class PieceProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    class InstagramProfilesItem(val profile: SocialProfileEntity) : HeterogeneousAdapter.Item

    private companion object {

        /**
         * The same corner radius is passed to setAvatar by both row types, so their avatars look
         * alike.
         */
        const val AVATAR_CORNER_RADIUS = 8

    }

}
