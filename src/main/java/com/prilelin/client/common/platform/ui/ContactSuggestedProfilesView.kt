/*
 * Shows a list of suggested social profiles, each as a row with accept and decline buttons. Each
 * call to setSuggestedProfiles wraps the given network and profile pairs in SuggestedProfileItem
 * and installs a new layout manager and a new single-delegate adapter. Clicks return the row's
 * network and profile as a pair to the caller's callbacks. Row content is filled by bindProfile,
 * which is internal so other views in the module can share it.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getSocialNetworkIcon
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

class ContactSuggestedProfilesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating into this view attaches the container layout, so setSuggestedProfiles can find
        // recyclerview_container by id.
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setSuggestedProfiles(
        suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>,
        acceptClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit,
        declineClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
    ) {
        // The adapter is rebuilt on every call, so the earlier list and listeners are replaced,
        // not diffed.
        findViewById<RecyclerView>(R.id.recyclerview_container).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

            val contactDelegate = adapterDelegate<SuggestedProfileItem, HeterogeneousAdapter.Item>(
                R.layout.item_suggested_profile
            ) {
                // Listeners are set once per view holder but read item at click time, so a
                // recycled row reports the profile it currently shows.
                findViewById<View>(R.id.imageview_itemsuggestedprofile_action_accept).setOnClickListener {
                    acceptClickListener(item.type to item.profile)
                }
                findViewById<View>(R.id.imageview_itemsuggestedprofile_action_decline).setOnClickListener {
                    declineClickListener(item.type to item.profile)
                }

                // Child views are looked up once when the holder is created and reused on every
                // bind.
                val imageAvatar = findViewById<AvatarView>(R.id.imageview_itemsuggestedprofile_avatar)
                val iconType = findViewById<ImageView>(R.id.imageview_itemsuggestedprofile_type)
                val textName = findViewById<TextView>(R.id.textview_itemsuggestedprofile_name)
                val textNickname = findViewById<TextView>(R.id.textview_itemsuggestedprofile_nickname)
                val textDescription = findViewById<TextView>(R.id.textview_itemsuggestedprofile_description)

                bind {
                    bindProfile(context, item.type, item.profile, imageAvatar, iconType, textName, textNickname, textDescription)
                }
            }

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(contactDelegate)
            }

            // Input order is kept, and an empty list leaves the recycler with no rows.
            adapter.setItems(suggestedProfiles.map { SuggestedProfileItem(it.first, it.second) })

            recyclerView.adapter = adapter
        }
    }

    /**
     * Wraps a pair as a HeterogeneousAdapter.Item so the delegate can match and bind it.
     */
    class SuggestedProfileItem(
        val type: SocialNetworksType,
        val profile: SocialProfileEntity
    ) : HeterogeneousAdapter.Item

}

private const val AVATAR_CORNER_RADIUS = 8

/**
 * Fills a profile row, a suggested or a declined one, with the profile of the given network.
 */
internal fun bindProfile(
    context: Context,
    type: SocialNetworksType,
    profile: SocialProfileEntity,
    imageAvatar: AvatarView,
    iconType: ImageView,
    textName: TextView,
    textNickname: TextView,
    textDescription: TextView
) {
    // A null name is passed to the avatar as an empty string.
    imageAvatar.setAvatar(profile.avatarUrl, profile.name ?: "", cornerRadius = AVATAR_CORNER_RADIUS)
    iconType.setImageDrawable(context.getSocialNetworkIcon(type))
    textName.text = profile.name
    // When screenName is null, profileId is shown instead.
    textNickname.text = profile.screenName ?: profile.profileId
    // Falls back to aboutMe when description is null or empty.
    textDescription.text = profile.description?.takeIf { it.isNotEmpty() } ?: profile.aboutMe
    // The row is hidden only when both fields are null or empty. For example, description "" with
    // aboutMe null sets the text to null and hides the view.
    textDescription.isVisible =
        (profile.description?.isNotEmpty() == true) || (profile.aboutMe?.isNotEmpty() == true)
}
