package com.prilelin.client.features.socialinfo.social

import android.view.View
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.ContactDeclinedProfilesView
import com.prilelin.client.common.platform.ui.ContactOtherProfilesView
import com.prilelin.client.common.platform.ui.ContactSocialProfilesView
import com.prilelin.client.common.platform.ui.ContactSuggestedProfilesView
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

internal fun suggestedProfilesDelegate(
    showOptionsMenuAction: () -> Unit,
    acceptClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit,
    declineClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
) =
    adapterDelegate<SuggestedProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_suggested_profiles) {
        findViewById<View>(R.id.imageview_itemsuggestedprofiles_more).setOnClickListener { showOptionsMenuAction() }
        val contactSuggestedProfilesView =
            findViewById<ContactSuggestedProfilesView>(R.id.contactsuggestedprofilesview_itemsuggestedprofiles)
        bind {
            contactSuggestedProfilesView.setSuggestedProfiles(
                item.suggestedProfiles, acceptClickListener, declineClickListener
            )
        }
    }

internal fun profilesDelegate(
    showProfileListener: (Pair<String, SocialNetworksType>) -> Unit,
    showProfileOptionsListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
) =
    adapterDelegate<SocialNetworkProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_social_profiles) {
        val profilesTitle = findViewById<TextView>(R.id.textview_itemsocialprofiles_title)
        val contactSocialProfilesView =
            findViewById<ContactSocialProfilesView>(R.id.contactsocialprofilesview_itemsocialprofiles)
        bind {
            profilesTitle.text = item.profiles.first.name.substring(0, item.profiles.first.name.length - 1)
            contactSocialProfilesView.setProfiles(
                item.profiles.first, item.profiles.second, showProfileListener, showProfileOptionsListener
            )
        }
    }

internal fun otherProfilesDelegate() =
    adapterDelegate<OtherProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_other_profiles) {
        val contactOtherProfilesView =
            findViewById<ContactOtherProfilesView>(R.id.contactsuggestedprofilesview_itemotherprofiles)
        bind {
            contactOtherProfilesView.setOtherProfiles(item.otherProfiles)
        }
    }


internal fun declinedProfilesButtonDelegate(showProfilesListener: () -> Unit) =
    adapterDelegate<DeclinedProfilesButtonItem, HeterogeneousAdapter.Item>(R.layout.item_contact_declined_profiles_button) {
        findViewById<View>(R.id.textview_itemdeclinedprofilesbutton_show_profiles).setOnClickListener { showProfilesListener() }
    }

internal fun declinedProfilesDelegate(
    showDeclinedProfileOptionsListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
) =
    adapterDelegate<DeclinedProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_declined_profiles) {
        val contactDeclinedSuggestedProfilesView =
            findViewById<ContactDeclinedProfilesView>(R.id.contactsuggestedprofilesview_itemdeclinedprofiles)
        bind {
            contactDeclinedSuggestedProfilesView.setDeclinedProfiles(
                item.declinedProfiles, showDeclinedProfileOptionsListener
            )
        }
    }
