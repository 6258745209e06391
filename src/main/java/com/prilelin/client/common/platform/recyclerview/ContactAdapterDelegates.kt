/*
 * Builds the adapterDelegates4 delegates that draw the rows of a contact detail screen and of the
 * pickers for reminder period, workflow pipeline, owner and privacy. Each delegate ties one Item
 * subclass to one layout. Its outer block runs once per ViewHolder: it looks up views and wires
 * click listeners. Its bind block runs on every bind and fills those views from `item`. Because
 * listeners read `item` only when tapped, a recycled row always reports the item it currently
 * shows. The delegates keep no state of their own beyond the MAX_SOCIAL_NETWORKS cap; every action
 * goes out through the lambdas passed by the caller.
 */
package com.prilelin.client.common.platform.recyclerview

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.getPipelineColorResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.setAllOnClickListener
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.CompanyInsightsView
import com.prilelin.client.common.platform.ui.ContactAddressesView
import com.prilelin.client.common.platform.ui.ContactCompaniesView
import com.prilelin.client.common.platform.ui.ContactDealsView
import com.prilelin.client.common.platform.ui.ContactEmailsView
import com.prilelin.client.common.platform.ui.ContactInteractionsView
import com.prilelin.client.common.platform.ui.ContactPhonesView
import com.prilelin.client.common.platform.ui.ContactPipelinesView
import com.prilelin.client.common.platform.ui.ContactSmartSummaryView
import com.prilelin.client.common.platform.ui.ContactSocialNetworksView
import com.prilelin.client.common.platform.ui.ContactSuggestedProfilesView
import com.prilelin.client.common.platform.ui.ContactTagsView
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.ReminderType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Delegate with no callbacks, so one shared instance is enough; it hands the item's insights to
 * the custom view on each bind.
 */
val companyInsightsDelegate: AdapterDelegate<List<Item>> =
    adapterDelegate<CompanyInsightsItem, Item>(R.layout.item_contact_company_insights) {

        // The view is looked up once per ViewHolder and reused on every bind, so bind does no view
        // searching.
        val companyInsightsView = findViewById<CompanyInsightsView>(R.id.companyinsights_itemcompanyinsights)
        bind {
            companyInsightsView.setCompanyInsights(item.companyInsights)
        }

    }

/**
 * Header row of the contact card. It wires six callback lambdas to the title, the social networks
 * strip, the privacy, stay-in-touch and owner groups, and the five quick actions. It then renders
 * the contact's subtitle line, social networks, privacy, reminder and owner from the bound
 * ContactPersonalInfoItem.
 */
fun personalInfoDelegate(
    titleClickListener: (ContactEntity) -> Unit,
    socialInfoClickListener: (ContactPersonalInfoItem) -> Unit,
    privacyClickListener: (PrivacyEntity?) -> Unit,
    stayInTouchClickListener: (ReminderEntity?) -> Unit,
    ownerClickListener: (UserEntity?) -> Unit,
    actionClickListener: (InteractionActionEvents) -> Unit
): AdapterDelegate<List<Item>> {
    // Everything before `bind` runs only when a ViewHolder is created. The click handlers
    // therefore look up `item` at tap time instead of capturing it here.
    return adapterDelegate<ContactPersonalInfoItem, Item>(R.layout.item_contact_personal_info) {

        // With no contact on the item the tap is ignored, so titleClickListener always gets a
        // non-null ContactEntity.
        findViewById<View>(R.id.textview_itemcontactpersonalinfo_title).setOnClickListener {
            item.contact?.let {
                titleClickListener.invoke(it)
            }
        }

        // setAllOnClickListener puts the same handler on every view referenced by the Group, so a
        // tap on the icon, title or subtitle gives the same result. A missing contact or privacy
        // reaches the callback as null.
        findViewById<Group>(R.id.group_itemcontactpersonalinfo_privacy).setAllOnClickListener {
            privacyClickListener.invoke(item.contact?.privacy)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_stay_in_touch).setAllOnClickListener {
            stayInTouchClickListener.invoke(item.contact?.reminder)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_owner).setAllOnClickListener {
            ownerClickListener.invoke(item.owner)
        }

        // Three separate views (the strip, the overflow count and the more icon) all send the
        // whole item to the same callback, so any of them opens the social info.
        findViewById<View>(R.id.container_itemcontactpersonalinfo_social_networks).setOnClickListener {
            socialInfoClickListener.invoke(item)
        }

        findViewById<View>(R.id.textview_itemcontactpersonalinfo_social_networks_count).setOnClickListener {
            socialInfoClickListener.invoke(item)
        }

        findViewById<View>(R.id.imageview_temcontantpersonalinfo_more_social_info).setOnClickListener {
            socialInfoClickListener.invoke(item)
        }

        // The five action groups differ only in which InteractionActionEvents value they send to
        // actionClickListener.
        findViewById<Group>(R.id.group_itemcontactpersonalinfo_note).setAllOnClickListener {
            actionClickListener.invoke(InteractionActionEvents.AddNote)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_schedule).setAllOnClickListener {
            actionClickListener.invoke(InteractionActionEvents.ScheduleActivity)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_log).setAllOnClickListener {
            actionClickListener.invoke(InteractionActionEvents.LogCall)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_message).setAllOnClickListener {
            actionClickListener.invoke(InteractionActionEvents.AddMessage)
        }

        findViewById<Group>(R.id.group_itemcontactpersonalinfo_deal).setAllOnClickListener {
            actionClickListener.invoke(InteractionActionEvents.AddDeal)
        }

        // This is the same view that got the title click handler above. It is fetched again as a
        // TextView so bind can set its text.
        val titleView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_title)
        val socialNetworksView = findViewById<ContactSocialNetworksView>(R.id.container_itemcontactpersonalinfo_social_networks)
        val socialNetworksCountView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_social_networks_count)
        val moreSocialInfoIcon = findViewById<View>(R.id.imageview_temcontantpersonalinfo_more_social_info)

        val privacyIcon = findViewById<ImageView>(R.id.imageview_itemcontactpersonalinfo_privacy_icon)
        val privacyTitleView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_privacy_title)
        val privacySubtitleView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_privacy_subtitle)

        val stayInTouchIcon = findViewById<ImageView>(R.id.imageview_itemcontactpersonalinfo_stay_in_touch_icon)
        val stayInTouchTitleView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_stay_in_touch_title)
        val stayInTouchSubtitleView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_stay_in_touch_subtitle)

        val ownerAvatarView = findViewById<AvatarView>(R.id.imageview_itemcontactpersonalinfo_owner_icon)
        val ownerNameView = findViewById<TextView>(R.id.textview_itemcontactpersonalinfo_owner_title)

        // Runs on each bind. Views whose source value is null keep what was set on them before,
        // except where a fallback branch is given below.
        bind {

            // The title line is picked by the first matching branch, with people checked before
            // companies. A person with title T and company C shows "T <at> C". A person with only
            // T shows T. A person with only C shows C. A person with neither shows the
            // add-company-or-title prompt. A company shows its linked children count.
            item.contact?.let { contact ->
                val titleText: CharSequence = when {
                    // Both title and parentCompany must be non-empty. An empty string in either
                    // falls through to the single-field branches below.
                    contact.isPerson && contact.title.isNotEmpty() && contact.parentCompany.isNotEmpty() -> {
                        SpannableStringBuilder().run {
                            append(contact.title)
                            append(" ${itemView.resources.getString(R.string.at)} ")

                            val tagSpan = StyleSpan(Typeface.BOLD)
                            // tagPosition and tagStart are both taken after the " at " separator,
                            // so the bold and colour spans cover only the company name and not the
                            // title.
                            val tagPosition = length
                            val tagColor = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                            val tagStart = length
                            val tagEnd: Int
                            append(contact.parentCompany)
                            tagEnd = length
                            // INCLUSIVE_EXCLUSIVE spans cover exactly [tagStart, tagEnd), the
                            // appended company text. Wrapping the builder in SpannedString hands
                            // the TextView a fixed copy.
                            setSpan(tagColor, tagStart, tagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            setSpan(tagSpan, tagPosition, tagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            SpannedString(this)
                        }
                    }
                    // A plain String is returned here because there is nothing to style.
                    contact.isPerson && contact.title.isNotEmpty() -> {
                        contact.title
                    }
                    // Same styling as the first branch, but on an empty builder, so both spans
                    // start at 0 and cover the whole text.
                    contact.isPerson && contact.parentCompany.isNotEmpty() -> {
                        SpannableStringBuilder().run {
                            val tagSpan = StyleSpan(Typeface.BOLD)
                            val tagPosition = length
                            val tagColor = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                            val tagStart = length
                            val tagEnd: Int
                            append(contact.parentCompany)
                            tagEnd = length
                            setSpan(tagColor, tagStart, tagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            setSpan(tagSpan, tagPosition, tagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            SpannedString(this)
                        }
                    }
                    // Reached by a person with empty title and empty company. It shows a prompt
                    // instead of hiding the line.
                    contact.isPerson -> {
                        itemView.resources.getString(R.string.add_company_or_title)
                    }
                    // The count is passed both as the plural quantity and as the format argument.
                    // For example, 3 children picks the plural form for 3 and puts 3 into the
                    // text.
                    contact.isCompany -> {
                        itemView.resources.getQuantityString(R.plurals.linked_contacts_template, contact.children.size, contact.children.size)
                    }
                    else -> ""
                }
                // Only the else branch yields an empty text (neither person nor company), and in
                // that case the title is hidden.
                titleView.text = titleText
                titleView.isVisible = titleText.isNotEmpty()
            }

            // A null contact, null list or empty list all hide the strip, because `== true` turns
            // a null comparison into false.
            socialNetworksView.isVisible = item.contact?.socialNetworksTypes?.isNotEmpty() == true

            // At most MAX_SOCIAL_NETWORKS (7) network types are drawn. A null list becomes empty,
            // so the strip gets nothing to draw. Tapping an icon in the strip sends the whole
            // item, as the container does.
            socialNetworksView.setSocialNetworks((item.contact?.socialNetworksTypes
                ?: listOf()).take(MAX_SOCIAL_NETWORKS)) {
                socialInfoClickListener.invoke(item)
            }

            // Networks left over beyond the ones shown in the row
            val moreSocialNetworks = item.contact?.socialNetworksTypes?.size?.minus(MAX_SOCIAL_NETWORKS)
                ?: 0
            // The subtraction can go negative. For example, 5 networks gives 5 - 7 = -2, and 10
            // networks gives 3. The text is set either way, and the next line shows it only when
            // the value is above zero.
            socialNetworksCountView.text = moreSocialNetworks.toString()
            socialNetworksCountView.isVisible = moreSocialNetworks > 0

            // The more icon uses the same rule as the strip: shown exactly when there is at least
            // one network type.
            moreSocialInfoIcon.isVisible = item.contact?.socialNetworksTypes?.isNotEmpty() == true

            // Each of the four privacy types sets its own icon, title and subtitle. The same
            // mapping appears again in privacyItemDelegate. Nothing changes when contact or
            // privacy is null.
            item.contact?.privacy?.let { privacy ->
                when (privacy.privacyType) {
                    PrivacyType.Private -> {
                        privacyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_red))
                        privacyTitleView.text = context.getString(R.string.contact_private_title)
                        privacySubtitleView.text = context.getString(R.string.contact_private_subtitle)
                    }
                    PrivacyType.ReadOnly -> {
                        privacyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_yellow))
                        privacyTitleView.text = context.getString(R.string.contact_read_only_title)
                        privacySubtitleView.text = context.getString(R.string.contact_read_only_subtitle)
                    }
                    PrivacyType.ReadWrite -> {
                        privacyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_green))
                        privacyTitleView.text = context.getString(R.string.contact_public_title)
                        privacySubtitleView.text = context.getString(R.string.contact_public_subtitle)
                    }
                    PrivacyType.Custom -> {
                        privacyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_purple))
                        privacyTitleView.text = context.getString(R.string.contact_custom_privacy_title)
                        privacySubtitleView.text = context.getString(R.string.contact_custom_subtitle)
                    }
                }
            }

            // The icon colour follows reminderType: Today, InPast and InFeature each have their
            // own drawable. Any other type, and a null contact or reminderType, falls back to the
            // gray icon.
            stayInTouchIcon.setImageDrawable(ContextCompat.getDrawable(context, item.contact?.reminderType?.let { type ->
                when (type) {
                    ReminderType.Today -> R.drawable.ic_stay_in_touch_yellow_backgrounded
                    ReminderType.InPast -> R.drawable.ic_stay_in_touch_red_backgrounded
                    ReminderType.InFeature -> R.drawable.ic_stay_in_touch_green_backgrounded
                    else -> R.drawable.ic_stay_in_touch_gray_backgrounded
                }
            } ?: R.drawable.ic_stay_in_touch_gray_backgrounded))

            // The title is the stay-in-touch label, plus ": <period>" only when the reminder
            // period is above zero. Zero, negative or null periods leave the bare label.
            stayInTouchTitleView.text = StringBuilder().run {
                append(context.getString(R.string.stay_in_touch))
                (item.contact?.reminder?.period?.takeIf { it > 0 })?.let {
                    // A period equal to one of the four preset RemindPeriodType periods appends
                    // that constant's enum name. Any other positive value, for example 10, is
                    // formatted through custom_reminder_template with the number itself.
                    append(if (it == RemindPeriodType.Weekly.period) {
                        ": ${RemindPeriodType.Weekly.name}"
                    } else if (it == RemindPeriodType.Monthly.period) {
                        ": ${RemindPeriodType.Monthly.name}"
                    } else if (it == RemindPeriodType.Quarterly.period) {
                        ": ${RemindPeriodType.Quarterly.name}"
                    } else if (it == RemindPeriodType.Annually.period) {
                        ": ${RemindPeriodType.Annually.name}"
                    } else {
                        ": ${context.getString(R.string.custom_reminder_template, item.contact?.reminder?.period)}"
                    })
                }
                // A plain StringBuilder is used because this title has no spans.
                toString()
            }

            // With a last connection date the subtitle shows how long ago that was. With no
            // contact, connection or date it shows the "never" string inside the same template.
            stayInTouchSubtitleView.text = item.contact?.lastConnection?.date?.let { lastContacted ->
                context.getString(R.string.last_contacted_template,
                    (parseDateTime(lastContacted) ?: Date()).let {
                        // A date that fails to parse is replaced by the current time, so the
                        // relative span comes out as roughly now. The 1-second minimum resolution
                        // lets spans under a minute still show as seconds.
                        DateUtils.getRelativeTimeSpanString(it.time, Date().time, TimeUnit.SECONDS.toMillis(1))
                    })
            } ?: context.getString(R.string.last_contacted_template, context.getString(R.string.never))

            // An owner shows its full name and avatar. A null fullName becomes "" for the avatar
            // call, and the name view then gets null text.
            item.owner?.let { owner ->
                ownerNameView.text = owner.fullName
                ownerAvatarView.setAvatar(owner.avatarUrl, owner.fullName ?: "", 13, 6)
            } ?: run {
                // With no owner, the unassigned label and the unassigned avatar background are
                // shown.
                ownerNameView.text = context.getString(R.string.unassigned)
                ownerAvatarView.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
            }

        }
    }
}

/**
 * Contact info card listing phones, emails and addresses. Taps send the tapped entry's value
 * through its own callback, and a tap on the title sends the whole item.
 */
fun contactInfoDelegate(
    contactInfoClickListener: (ContactInfoItem) -> Unit,
    phoneNumberClickListener: (String?) -> Unit,
    emailClickListener: (String?) -> Unit,
    locationClickListener: (String?) -> Unit
): AdapterDelegate<List<Item>> {
    // Only the title gets a click handler here. Taps on individual entries are wired inside the
    // custom views on each bind.
    return adapterDelegate<ContactInfoItem, Item>(R.layout.item_contact_contact_info) {

        findViewById<View>(R.id.textview_itemcontactinfo_title).setOnClickListener {
            contactInfoClickListener.invoke(item)
        }

        val phonesView = findViewById<ContactPhonesView>(R.id.contactphonesview_phones)
        val phonesSeparatorView = findViewById<View>(R.id.view_itemcontactinfo_phones_separator)
        val emailsView = findViewById<ContactEmailsView>(R.id.contactemailsview_emails)
        val emailsSeparatorView = findViewById<View>(R.id.view_itemcontactinfo_emails_separator)
        val addressesView = findViewById<ContactAddressesView>(R.id.contactemailsview_addresses)

        bind {
            // Null phone values become "" before reaching the view. The modifier is passed through
            // unchanged.
            phonesView.setPhones(item.phones.map { ContactPhonesView.PhoneItem(it.modifier, it.value ?: "") }, phoneNumberClickListener)
            phonesView.visibility(!item.phones.isEmpty())
            // The phone separator is shown only when phones exist and something follows them. For
            // example, phones plus addresses but no emails shows this separator and hides the
            // email one, so only one line appears between the phone and address blocks.
            phonesSeparatorView.visibility(!item.phones.isEmpty() && (!item.addresses.isEmpty() || !item.emails.isEmpty()))
            emailsView.setEmails(item.emails.map { ContactEmailsView.EmailItem(it.modifier, it.value ?: "") }, emailClickListener)
            emailsView.visibility(!item.emails.isEmpty())
            // The email separator is needed only when addresses follow the emails. Emails alone,
            // or emails with only phones above them, show no line below.
            emailsSeparatorView.visibility(!item.emails.isEmpty() && !item.addresses.isEmpty())
            addressesView.setAddresses(item.addresses.map { ContactAddressesView.AddressItem(it.modifier, it.formattedAddress) }, locationClickListener)
            addressesView.visibility(!item.addresses.isEmpty())
        }
    }
}

/**
 * Companies linked to the contact. Each tapped company is sent to companyClickListener as a
 * ContactCompanyEntity.
 */
fun contactCompaniesDelegate(
    companyClickListener: (ContactCompanyEntity) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactCompaniesItem, Item>(R.layout.item_contact_companeis) {

        val companiesView = findViewById<ContactCompaniesView>(R.id.contactcompaniesview_companies)

        bind {
            // The click lambda is set again on every bind, since the view receives the list and
            // the handler together.
            companiesView.setCompanies(item.companies) {
                companyClickListener.invoke(it)
            }
        }
    }
}

/**
 * Tags row. Both the title and any tag send the whole ContactTagsItem to the same callback rather
 * than the single tag.
 */
fun contactTagsDelegate(
    contactTagsClickListener: (ContactTagsItem) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactTagsItem, Item>(R.layout.item_contact_tags) {

        findViewById<View>(R.id.textview_itemcontacttags_title).setOnClickListener {
            contactTagsClickListener.invoke(item)
        }

        val tagsView = findViewById<ContactTagsView>(R.id.contacttagsview_tags)

        bind {
            // The lambda ignores which tag was tapped and sends `item`, so the callback always
            // sees the full tag set.
            tagsView.setTags(item.tags) {
                contactTagsClickListener.invoke(item)
            }
        }
    }
}

/**
 * Workflow pipelines the contact belongs to. The add-to-workflow link needs no item data, so its
 * callback takes no arguments.
 */
fun contactPipelinesDelegate(
    addToWorkflowClickListener: () -> Unit,
    pipelineClickListener: (WorkflowPipelineEntity) -> Unit,
    workflowFieldsClickListener: (WorkflowPipelineEntity) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactPipelinesItem, Item>(R.layout.item_contact_pipelines) {

        val pipelinesView = findViewById<ContactPipelinesView>(R.id.contactpipelinesview_pipelines)

        // Wired once at ViewHolder creation, because the action does not depend on the bound item.
        findViewById<TextView>(R.id.textview_itemcontactpipelines_add_to_workflow).setOnClickListener {
            addToWorkflowClickListener.invoke()
        }

        bind {
            pipelinesView.setPipelines(item.pipelines, pipelineClickListener, workflowFieldsClickListener)
            // An empty list hides the pipelines view, leaving the add-to-workflow link as the only
            // content.
            pipelinesView.visibility(item.pipelines.isNotEmpty())
        }
    }
}

/**
 * Top fields row: last contacted time, the four lead fields and pending deals. Each lead field
 * opens its own picker through a no-argument callback.
 */
fun contactTopFieldsDelegate(
    ratingClickListener: () -> Unit,
    statusClickListener: () -> Unit,
    sourceClickListener: () -> Unit,
    typeClickListener: () -> Unit,
    dealClickListener: (String, String?, ActivityType?) -> Unit,
    emailClickListener: (String) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactTopFieldsItem, Item>(R.layout.item_contact_top_fields) {

        findViewById<View>(R.id.textview_itemcontacttopfields_rating).setOnClickListener {
            ratingClickListener.invoke()
        }

        findViewById<View>(R.id.textview_itemcontacttopfields_status).setOnClickListener {
            statusClickListener.invoke()
        }

        findViewById<View>(R.id.textview_itemcontacttopfields_source).setOnClickListener {
            sourceClickListener.invoke()
        }

        findViewById<View>(R.id.textview_itemcontacttopfields_type).setOnClickListener {
            typeClickListener.invoke()
        }

        // These views are resolved once here and rewritten on each bind below.
        val lastContactedGroup = findViewById<Group>(R.id.group_itemcontacttopfields_last_contacted)
        val lastContactedByMeView = findViewById<TextView>(R.id.textview_itemcontacttopfields_last_contacted_by_me)
        val ratingView = findViewById<TextView>(R.id.textview_itemcontacttopfields_rating)
        val statusView = findViewById<TextView>(R.id.textview_itemcontacttopfields_status)
        val sourceView = findViewById<TextView>(R.id.textview_itemcontacttopfields_source)
        val typeView = findViewById<TextView>(R.id.textview_itemcontacttopfields_type)
        val dealIconView = findViewById<ImageView>(R.id.imageview_itemcontacttopfields_deal_icon)
        val dealsView = findViewById<ContactDealsView>(R.id.contactdealsview_itemcontacttopfields_deals)

        bind {
            item.contact?.let { contact ->
                lastContactedGroup.isVisible = contact.lastConnection?.date?.isNotEmpty() == true
                // If the date is missing or fails to parse, the text becomes null. The line above
                // hides the group only when the raw date is null or empty, so an unparseable
                // non-empty date leaves the group visible.
                lastContactedByMeView.text = parseDateTime(contact.lastConnection?.date)?.let {
                    context.getString(R.string.time_ago_by_me, DateUtils.getRelativeTimeSpanString(it.time, Date().time, TimeUnit.SECONDS.toMillis(1)))
                }

                // An empty lead value shows the please-select prompt in place of a blank field.
                // The same rule applies to status, source and type.
                ratingView.text = contact.leadRating.takeIf { it.isNotEmpty() } ?: getString(R.string.please_select)
                statusView.text = contact.leadStatus.takeIf { it.isNotEmpty() } ?: getString(R.string.please_select)
                sourceView.text = contact.leadSource.takeIf { it.isNotEmpty() } ?: getString(R.string.please_select)
                typeView.text = contact.leadType.takeIf { it.isNotEmpty() } ?: getString(R.string.please_select)
            }

            // The deal icon and the deals list are shown together, only when there are pending
            // deals.
            dealIconView.isVisible = item.pendingDeals.isNotEmpty()

            dealsView.isVisible = item.pendingDeals.isNotEmpty()
            // The deals are still passed to the view when the list is empty, so the view always
            // holds the current item's deals.
            dealsView.setDeals(item.pendingDeals, item.dealFields, dealClickListener, emailClickListener)
        }
    }
}

/**
 * Shared delegate for the smart summary. The contact's first name is passed along with the summary
 * fields.
 */
val contactSmartSummaryDelegate: AdapterDelegate<List<Item>> =
    adapterDelegate<ContactSmartSummaryItem, Item>(R.layout.item_contact_smart_summary) {

        val smartSummaryView = findViewById<ContactSmartSummaryView>(R.id.contactsummaryview_smart_summary)
        bind {
            smartSummaryView.setSmartSummary(item.summaryFields, item.contactFirstName)
        }

    }

/**
 * Suggested social profiles. The accept and decline callbacks receive a Pair of network type and
 * profile from the custom view. The more icon opens an options menu.
 */
fun contactSuggestedProfilesDelegate(
    showOptionsMenuAction: () -> Unit,
    acceptClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit,
    declineClickListener: (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactSuggestedProfilesItem, Item>(R.layout.item_contact_suggested_profiles) {

        findViewById<View>(R.id.imageview_itemsuggestedprofiles_more).setOnClickListener {
            showOptionsMenuAction.invoke()
        }

        val suggestedProfilesView = findViewById<ContactSuggestedProfilesView>(R.id.contactsuggestedprofilesview_itemsuggestedprofiles)

        bind {
            // All three callbacks are handed to the view on each bind together with the profiles.
            suggestedProfilesView.setSuggestedProfiles(item.suggestedProfiles, acceptClickListener, declineClickListener)
        }
    }
}

/**
 * Overdue interactions section. It shares its layout and views with the pending and past sections
 * below.
 */
fun contactOverdueInteractionsDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (String, String?, ActivityType?, ContactInteractionsView.InteractionEventType) -> Unit,
    emailClickListener: (String) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactOverdueInteractionsItem, Item>(R.layout.item_contact_interactions) {

        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val titleView = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val contactInteractionsView = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            with(item) {
                titleView.text = getString(R.string.overdue_interactions)
                // Only this section passes its list as the `interactions` parameter. The pending
                // and past sections pass theirs as `pastInteractions`.
                contactInteractionsView.setInteractions(interactions = interactions, calendars = calendars, dealFields = dealFields)
                contactInteractionsView.setMenuClickListener(showOptionsMenuAction)
                contactInteractionsView.setEmailClickListener(emailClickListener)
            }
        }
    }
}

/**
 * Pending interactions section. It binds exactly like the past section, with its own title string
 * and item type.
 */
fun contactPendingInteractionsDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (String, String?, ActivityType?, ContactInteractionsView.InteractionEventType) -> Unit,
    emailClickListener: (String) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactPendingInteractionsItem, Item>(R.layout.item_contact_interactions) {

        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val titleView = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val contactInteractionsView = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            with(item) {
                titleView.text = getString(R.string.pending_interactions)
                // The pending list goes into the same `pastInteractions` parameter as the past
                // section. The two sections differ only in title and in the item class they
                // accept.
                contactInteractionsView.setInteractions(pastInteractions = interactions, calendars = calendars, dealFields = dealFields)
                contactInteractionsView.setMenuClickListener(showOptionsMenuAction)
                contactInteractionsView.setEmailClickListener(emailClickListener)
            }
        }
    }
}

/**
 * Past interactions section. The title tap and the menu and email callbacks are wired the same way
 * as in the other two interaction sections.
 */
fun contactPastInteractionsDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (String, String?, ActivityType?, ContactInteractionsView.InteractionEventType) -> Unit,
    emailClickListener: (String) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<ContactPastInteractionsItem, Item>(R.layout.item_contact_interactions) {

        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val titleView = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val contactInteractionsView = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            with(item) {
                titleView.text = getString(R.string.past_interactions)
                // Menu and email listeners are set again on every bind, together with the data.
                contactInteractionsView.setInteractions(pastInteractions = interactions, calendars = calendars, dealFields = dealFields)
                contactInteractionsView.setMenuClickListener(showOptionsMenuAction)
                contactInteractionsView.setEmailClickListener(emailClickListener)
            }
        }
    }
}

/**
 * One row of the reminder period picker. A tap sends the row's RemindPeriodType.
 */
fun reminderItemDelegate(
    reminderClickListener: (RemindPeriodType) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<RemindPeriodTypeItem, Item>(R.layout.item_reminder) {

        val nameView = findViewById<TextView>(R.id.textview_itemreminder_name)

        // The whole row is clickable, and the period is read from `item` at tap time.
        itemView.setOnClickListener {
            reminderClickListener.invoke(item.period)
        }

        bind {
            with(item) {
                // Only the Remove option is drawn in the error colour. Every other period uses the
                // normal text colour.
                nameView.setTextColor(ContextCompat.getColor(context, if (period == RemindPeriodType.Remove) R.color.cpv_text_error else R.color.cpv_text))
                nameView.text = SpannableStringBuilder().run {
                    append(period.name)

                    // The custom period shows its day count only when selected, as "Custom  •
                    // <every N days>". The bullet and the spaces around it stay uncoloured.
                    if (period == RemindPeriodType.Custom && selected) {
                        append("  ${"\u2022"}  ")
                        val textColor = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_reminder_label))
                        val textStart = length
                        val textEnd: Int
                        // textStart is taken after the bullet, so the label colour covers only the
                        // every-days text.
                        append(getString(R.string.every_days_template, days))
                        textEnd = length
                        setSpan(textColor, textStart, textEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    SpannedString(this)
                }
                // In the relative compound drawables call the third slot is the end side, so
                // selected rows get a check at the end. Unselected rows get null, which clears a
                // check left from an earlier bind.
                nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, if (selected) ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_blue) else null, null)
            }
        }
    }
}

/**
 * One row of the pipeline picker: a circle tinted with the pipeline's colour next to its name. A
 * tap sends the ContactsPipelineEntity.
 */
fun workflowPipelineItemDelegate(
    pipelineClickListener: (ContactsPipelineEntity) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<WorkflowPipelineItem, Item>(R.layout.item_choose_workflow_pipeline) {

        itemView.setOnClickListener {
            pipelineClickListener.invoke(item.pipeline)
        }

        val iconView = findViewById<ImageView>(R.id.imageview_itemchoosepipeline_icon)
        val titleView = findViewById<TextView>(R.id.textview_itemchoosepipeline_title)

        bind {
            // mutate() gives this drawable its own state. Without it, setting the colour filter
            // would also tint other drawables loaded from the same resource, such as the circles
            // in other rows.
            val iconDrawable = ContextCompat.getDrawable(context, R.drawable.background_circle_gray)?.apply {
                // SRC_IN paints the chosen colour only where the circle is opaque. When no colour
                // resource is found for the pipeline colour, light_blue is used.
                mutate().colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(context, iconView.getPipelineColorResourceId(item.pipeline.color)
                    ?: R.color.light_blue), BlendModeCompat.SRC_IN)
            }

            // A null drawable from getDrawable ends up here as null and clears the icon.
            iconView.setImageDrawable(iconDrawable)

            titleView.text = item.pipeline.name
        }
    }
}

/**
 * One row of the owner picker. A tap sends the row's user, which may be null.
 */
fun userItemDelegate(
    ownerClickListener: (UserEntity?) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<UserItem, Item>(R.layout.item_choose_owner) {

        itemView.setOnClickListener {
            ownerClickListener.invoke(item.user)
        }

        val iconView = findViewById<AvatarView>(R.id.imageview_itemchooseowner_owner_icon)
        val titleView = findViewById<TextView>(R.id.textview_itemchooseowner_owner_title)
        val subtitleView = findViewById<TextView>(R.id.textview_itemchooseowner_owner_subtitle)

        bind {
            // A null user and a user flagged isUnassigned render the same way: the unassigned
            // label, no subtitle and the unassigned avatar.
            item.user?.let { owner ->
                if (owner.isUnassigned) {
                    titleView.text = context.getString(R.string.unassigned)
                    subtitleView.isVisible = false
                    iconView.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
                } else {
                    // An assigned user shows name and email. The subtitle is made visible again
                    // here because an unassigned row may have hidden it before this holder was
                    // recycled.
                    titleView.text = owner.fullName
                    subtitleView.text = owner.email
                    subtitleView.isVisible = true
                    // A null fullName becomes "" for the avatar, while the title view gets the
                    // null name directly.
                    iconView.setAvatar(owner.avatarUrl, owner.fullName ?: "", 13, 6)
                }
            } ?: run {
                // This branch repeats the unassigned case for a null user.
                titleView.text = context.getString(R.string.unassigned)
                subtitleView.isVisible = false
                iconView.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
            }
        }
    }
}

/**
 * One row of the privacy picker. A tap sends the row's PrivacyType.
 */
fun privacyItemDelegate(
    privacyClickListener: (PrivacyType) -> Unit
): AdapterDelegate<List<Item>> {
    return adapterDelegate<PrivacyItem, Item>(R.layout.item_choose_privacy) {

        itemView.setOnClickListener {
            privacyClickListener.invoke(item.privacyType)
        }

        val iconView = findViewById<ImageView>(R.id.imageview_itemchooseprivacy_privacy_icon)
        val titleView = findViewById<TextView>(R.id.textview_itemchooseprivacy_privacy_title)
        val subtitleView = findViewById<TextView>(R.id.textview_itemchooseprivacy_privacy_subtitle)

        bind {
            // This is the same icon, title and subtitle mapping that the personal info row uses
            // for the contact's current privacy. Every PrivacyType case sets all three views.
            when (item.privacyType) {
                PrivacyType.Private -> {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_red))
                    titleView.text = context.getString(R.string.contact_private_title)
                    subtitleView.text = context.getString(R.string.contact_private_subtitle)
                }
                PrivacyType.ReadOnly -> {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_yellow))
                    titleView.text = context.getString(R.string.contact_read_only_title)
                    subtitleView.text = context.getString(R.string.contact_read_only_subtitle)
                }
                PrivacyType.ReadWrite -> {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_green))
                    titleView.text = context.getString(R.string.contact_public_title)
                    subtitleView.text = context.getString(R.string.contact_public_subtitle)
                }
                PrivacyType.Custom -> {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_privacy_purple))
                    titleView.text = context.getString(R.string.contact_custom_privacy_title)
                    subtitleView.text = context.getString(R.string.contact_custom_subtitle)
                }
            }
        }
    }
}

/**
 * Caps how many social network icons the personal info row draws. Any types beyond it are shown
 * only as the overflow count.
 */
private const val MAX_SOCIAL_NETWORKS = 7
