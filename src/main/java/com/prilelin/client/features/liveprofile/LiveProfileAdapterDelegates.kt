/*
 * Builds AdapterDelegates that turn live-profile list items into views for a HeterogeneousAdapter:
 * personal info, contact info, an add-contact action, company insights, smart summary and
 * suggested social profiles. Each delegate looks up its views once, when the view holder is
 * created. Each bind block then sets content and visibility from the item currently bound. Click
 * callbacks given to the factory functions are handed on to the custom views or buttons. Company
 * insights and smart summary use one shared file-level instance each, reached through getters. The
 * other delegates are built anew on every call, so each call captures its own listeners.
 */
package com.prilelin.client.features.liveprofile

import android.view.View
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.CompanyInsightsItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.CompanyInsightsView
import com.prilelin.client.common.platform.ui.ContactAddressesView
import com.prilelin.client.common.platform.ui.ContactEmailsView
import com.prilelin.client.common.platform.ui.ContactPhonesView
import com.prilelin.client.common.platform.ui.ContactSmartSummaryView
import com.prilelin.client.common.platform.ui.ContactSuggestedProfilesView
import com.prilelin.client.common.platform.ui.LiveProfileSocialNetworksView
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

/**
 * Shows a title, a bio and up to visibleSocialNetworksCount social network icons, plus an overflow
 * count. The separators appear only when there is a visible section on each side of them.
 */
fun personalInfoDelegate(
    socialProfileClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
): AdapterDelegate<List<HeterogeneousAdapter.Item>> {
    return adapterDelegate<PersonalInfoItem, HeterogeneousAdapter.Item>(R.layout.item_profile_personal_info) {
        val textTitle = findViewById<TextView>(R.id.textview_itemprofilepersonalinfo_title)
        val viewTitleSeparator = findViewById<View>(R.id.view_itemprofilepersonalinfo_title_separator)
        val containerSocialNetworks = findViewById<LiveProfileSocialNetworksView>(R.id.container_itemprofilepersonalinfo_social_networks)
        val textSocialNetworksCount = findViewById<TextView>(R.id.textview_itemprofilepersonalinfo_social_networks_count)
        val iconMoreSocialInfo = findViewById<View>(R.id.imageview_temcontantpersonalinfo_more_social_info)
        val viewSocialNetworksSeparator = findViewById<View>(R.id.view_itemprofilepersonalinfo_social_networks_separator)
        val textDescription = findViewById<TextView>(R.id.textview_itemprofilepersonalinfo_description)
        // Only this many social networks are shown as icons; the remainder is shown as a count
        val visibleSocialNetworksCount = 8

        bind {
            textTitle.text = item.title
            textTitle.visibility(item.title?.isNotEmpty())

            // The title separator needs a non-empty title and something below it. For example, a
            // title with no social profiles and an empty bio hides the separator, while the same
            // title with one profile shows it.
            viewTitleSeparator.visibility(item.title?.isNotEmpty() == true &&
                (!item.socialProfiles.isEmpty() || item.bio?.isNotEmpty() == true))

            textDescription.text = item.bio
            textDescription.visibility(item.bio?.isNotEmpty())

            // This separator sits between the icon row and the bio, so both of them must be
            // present.
            viewSocialNetworksSeparator.visibility(!item.socialProfiles.isEmpty() &&
                item.bio?.isNotEmpty() == true)

            containerSocialNetworks.visibility(!item.socialProfiles.isEmpty())
            // take caps the icons at visibleSocialNetworksCount. A tapped icon's network type and
            // profile pair is passed straight to socialProfileClickListener.
            containerSocialNetworks.setSocialNetworks(item.socialProfiles.getEachSocialProfileList().take(visibleSocialNetworksCount)) { socialProfileClickListener(it) }

            // With 11 profiles the label reads "3" and the more icon shows. With 5 profiles the
            // label text becomes "-3", but both views stay hidden because the difference is not
            // above zero.
            textSocialNetworksCount.text = (item.socialProfiles.getEachSocialProfileList().size - visibleSocialNetworksCount).toString()
            textSocialNetworksCount.visibility(item.socialProfiles.getEachSocialProfileList().size - visibleSocialNetworksCount > 0)
            iconMoreSocialInfo.visibility(item.socialProfiles.getEachSocialProfileList().size - visibleSocialNetworksCount > 0)
        }
    }
}

/**
 * Stacks phones, emails and addresses in that order. A separator shows only when its own section
 * is non-empty and at least one section below it is non-empty too.
 */
fun contactInfoDelegate(
    phoneNumberClickListener: (String) -> Unit,
    emailClickListener: (String) -> Unit,
    locationClickListener: (String) -> Unit
): AdapterDelegate<List<HeterogeneousAdapter.Item>> = adapterDelegate<ContactInfoItem, HeterogeneousAdapter.Item>(R.layout.item_contact_contact_info) {
    val phonesView = findViewById<ContactPhonesView>(R.id.contactphonesview_phones)
    val phonesSeparator = findViewById<View>(R.id.view_itemcontactinfo_phones_separator)
    val emailsView = findViewById<ContactEmailsView>(R.id.contactemailsview_emails)
    val emailsSeparator = findViewById<View>(R.id.view_itemcontactinfo_emails_separator)
    val addressesView = findViewById<ContactAddressesView>(R.id.contactemailsview_addresses)

    bind {
        // Every phone is labelled type "main", and a null phone number is shown as an empty
        // string.
        phonesView.setPhones(item.phones.map { ContactPhonesView.PhoneItem(type = "main", phone = it.phone ?: "") }, phoneNumberClickListener)
        phonesView.visibility(item.phones.isNotEmpty())
        // With phones and addresses but no emails, this separator shows and the emails separator
        // stays hidden. That leaves exactly one divider between the two visible sections.
        phonesSeparator.visibility(item.phones.isNotEmpty() && (item.locations.isNotEmpty() || item.emails.isNotEmpty()))

        emailsView.setEmails(item.emails.map { ContactEmailsView.EmailItem(type = "main", email = it) }, emailClickListener)
        emailsView.visibility(item.emails.isNotEmpty())
        emailsSeparator.visibility(item.emails.isNotEmpty() && item.locations.isNotEmpty())

        // The address callback value goes through orEmpty, so locationClickListener receives an
        // empty string instead of null.
        addressesView.setAddresses(item.locations.map { ContactAddressesView.AddressItem(type = "main", address = it) }) { locationClickListener(it.orEmpty()) }
        addressesView.visibility(item.locations.isNotEmpty())
    }
}

/**
 * There is no bind block here. The click lambda reads item only when the button is tapped, so it
 * reports whichever item is bound to the holder at that moment.
 */
fun addContactActionDelegate(
    clickListener: (item: AddContactActionItem) -> Unit
): AdapterDelegate<List<HeterogeneousAdapter.Item>> = adapterDelegate<AddContactActionItem, HeterogeneousAdapter.Item>(R.layout.item_contact_add_contact) {
    findViewById<View>(R.id.button_addcontactitem_add).setOnClickListener { clickListener(item) }
}

/**
 * Built once when the file is initialized, and the same delegate instance is shared by every
 * adapter that asks for it through getCompanyInsightsDelegate.
 */
private val companyInsightsDelegate: AdapterDelegate<List<HeterogeneousAdapter.Item>> =
    adapterDelegate<CompanyInsightsItem, HeterogeneousAdapter.Item>(R.layout.item_contact_company_insights) {
        val view = findViewById<CompanyInsightsView>(R.id.companyinsights_itemcompanyinsights)

        bind {
            view.setCompanyInsights(item.companyInsights)
        }
    }

private val smartSummaryDelegate: AdapterDelegate<List<HeterogeneousAdapter.Item>> =
    adapterDelegate<SmartSummaryItem, HeterogeneousAdapter.Item>(R.layout.item_contact_smart_summary) {
        val view = findViewById<ContactSmartSummaryView>(R.id.contactsummaryview_smart_summary)

        bind {
            view.setSmartSummary(item.summaryFields, item.firstName)
        }
    }

/**
 * These getters return the single private instances, so repeated calls give back the same delegate
 * object.
 */
fun getCompanyInsightsDelegate() = companyInsightsDelegate

fun getSmartSummaryDelegate() = smartSummaryDelegate

/**
 * Shows a "is this contact named too" style title over a list of suggested profiles. Accept and
 * decline taps are forwarded to the given listeners.
 */
fun suggestedSocialProfilesDelegate(
    acceptClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit,
    declineClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
): AdapterDelegate<List<HeterogeneousAdapter.Item>> = adapterDelegate<SuggestedSocialProfilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_suggested_profiles) {
    val textTitle = findViewById<TextView>(R.id.textview_itemsuggestedprofiles_title)
    val iconMore = findViewById<ImageView>(R.id.imageview_itemsuggestedprofiles_more)
    val listProfiles = findViewById<ContactSuggestedProfilesView>(R.id.contactsuggestedprofilesview_itemsuggestedprofiles)

    bind {
        // When firstName is null the title text is set to null. Otherwise the name is formatted
        // into the string template.
        textTitle.text = item.firstName?.let {
            getString(R.string.is_this_contact_name_too_template, it)
        }
        // The more icon is hidden on every bind, whatever the item contains.
        iconMore.visibility(false)

        listProfiles.setSuggestedProfiles(
            item
                .suggestedProfiles,
            acceptClickListener,
            declineClickListener)
    }
}
