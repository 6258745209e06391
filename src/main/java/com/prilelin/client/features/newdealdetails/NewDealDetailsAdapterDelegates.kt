/*
 * Builds the adapterDelegates that render each section of a deal's details screen inside a
 * HeterogeneousAdapter, one factory per item type. Each factory takes the screen's callbacks and
 * returns a delegate whose outer block runs once per created ViewHolder to look up views and
 * attach click listeners, while its bind block runs every time a new item is bound to that holder.
 * Because listeners read `item` at click time, they report whichever item is currently bound, not
 * the one present when the holder was created. Most sections hand their data straight to a
 * dedicated custom view, while the deal summary card formats its stage, price, progress, privacy
 * and owner text itself.
 */
package com.prilelin.client.features.newdealdetails

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.view.getPipelineColorResourceId
import android.view.getPipelineTransparentColorResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.setAllOnClickListener
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.slider.Slider
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.showmoreless.ShowMoreLess
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ContactInteractionsView
import com.prilelin.client.common.platform.ui.DealChangeLogView
import com.prilelin.client.common.platform.ui.DealTagsView
import com.prilelin.client.common.platform.ui.NewDealDataFieldsView
import com.prilelin.client.common.platform.ui.NewDealRelatedContactsView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatShortDate
import com.prilelin.client.domain.datetime.getPipelinePeriodBetweenDates
import com.prilelin.client.domain.datetime.isSameDay
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.UserEntity
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import net.cachapa.expandablelayout.ExpandableLayout
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.allRelatedContacts
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.probabilityPercents
import com.prilelin.client.domain.entities.probabilityPercentsOrDefault
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.actualClose
import com.prilelin.client.domain.entities.actualCloseDate
import com.prilelin.client.domain.entities.lostReason
import com.prilelin.client.domain.entities.lastStage
import com.prilelin.client.domain.entities.previousStage
import com.prilelin.client.domain.entities.isFinal
import com.prilelin.client.domain.entities.isWon
import com.prilelin.client.domain.entities.isLost
import com.prilelin.client.domain.entities.isPrivate

/**
 * Delegate for the deal summary card. Views and listeners are set up once per holder, and bind
 * fills every view from `item.deal`. The five interaction groups each send their own fixed
 * InteractionActionEvents value.
 */
fun dealInfoDelegate(
    stageClick: () -> Unit,
    privacyClick: (privacy: PrivacyEntity?) -> Unit,
    ownerClick: (owner: UserEntity?) -> Unit,
    detailsActionClick: (DetailsActionEvents) -> Unit,
    interactionActionClick: (InteractionActionEvents) -> Unit
) =
    adapterDelegate<DealInfoItem, HeterogeneousAdapter.Item>(R.layout.item_deal_info) {

        // The stage name is both displayed and clickable; the click carries no data, so the
        // receiver must look up the current stage itself.
        findViewById<View>(R.id.textview_itemdealinfo_stage_name).setOnClickListener { stageClick.invoke() }

        // Passes the privacy of the deal bound when the tap happens; this is null while the item
        // has no deal.
        findViewById<Group>(R.id.group_itemdealinfo_privacy).setAllOnClickListener { privacyClick.invoke(item.deal?.privacy) }
        findViewById<Group>(R.id.group_itemdealinfo_owner).setAllOnClickListener { ownerClick.invoke(item.deal?.owner) }

        findViewById<Group>(R.id.group_itemdealinfo_note).setAllOnClickListener { interactionActionClick.invoke(InteractionActionEvents.AddNote) }
        findViewById<Group>(R.id.group_itemdealinfo_schedule).setAllOnClickListener { interactionActionClick.invoke(InteractionActionEvents.ScheduleActivity) }
        findViewById<Group>(R.id.group_itemdealinfo_log).setAllOnClickListener { interactionActionClick.invoke(InteractionActionEvents.LogActivity) }
        findViewById<Group>(R.id.group_itemdealinfo_message).setAllOnClickListener { interactionActionClick.invoke(InteractionActionEvents.AddMessage) }
        findViewById<Group>(R.id.group_itemdealinfo_deal).setAllOnClickListener { interactionActionClick.invoke(InteractionActionEvents.AddFile) }

        val textDealName = findViewById<TextView>(R.id.textview_itemdealinfo_deal_name)
        val textStageName = findViewById<TextView>(R.id.textview_itemdealinfo_stage_name)
        val textStageDate = findViewById<TextView>(R.id.textview_itemdealinfo_date)
        val textDealPrice = findViewById<TextView>(R.id.textview_itemdealinfo_price)
        val sliderStageProgress = findViewById<Slider>(R.id.slider_itemdealinfo_progress)
        val textDealDescription = findViewById<TextView>(R.id.textview_itemdealinfo_description)
        val iconPrivacy = findViewById<ImageView>(R.id.imageview_itemdealinfo_privacy_icon)
        val textPrivacyTitle = findViewById<TextView>(R.id.textview_itemdealinfo_privacy_title)
        val textPrivacySubtitle = findViewById<TextView>(R.id.textview_itemdealinfo_privacy_subtitle)
        val avatarOwner = findViewById<AvatarView>(R.id.imageview_itemdealinfo_owner_icon)
        val textOwnerName = findViewById<TextView>(R.id.textview_itemdealinfo_owner_title)

        val iconDetailsArrow = findViewById<ImageView>(R.id.imageview_itemdealinfo_deal_details_arrow)
        val expandableDealDetails = findViewById<ExpandableLayout>(R.id.expandablelayout_itemdealinfo_deal_details)
        // The arrow is down only in the EXPANDED state; in every other state, including while the
        // layout is still expanding, it shows the right arrow. So during an expand animation the
        // arrow flips only once the layout is fully open.
        expandableDealDetails.setOnExpansionUpdateListener { _, state ->
            iconDetailsArrow.setImageDrawable(
                if (state == ExpandableLayout.State.EXPANDED)
                    ContextCompat.getDrawable(context, R.drawable.ic_down_arrow_borderles_grey)
                else ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey)
            )
        }

        // Tapping the details header only toggles the layout, and the arrow follows through the
        // expansion listener above. Bind never touches the expansion state, so a recycled holder
        // keeps whatever state it last had.
        findViewById<Group>(R.id.group_itemdealinfo_deal_details).setAllOnClickListener {
            expandableDealDetails.toggle()
        }
        // Each of the four detail links sends a fixed DetailsActionEvents value and no deal data.
        findViewById<View>(R.id.textview_itemdealinfo_deal_activities).setOnClickListener {
            detailsActionClick.invoke(DetailsActionEvents.ShowActivities)
        }
        findViewById<View>(R.id.textview_itemdealinfo_change_log).setOnClickListener {
            detailsActionClick.invoke(DetailsActionEvents.ShowChangeLog)
        }
        findViewById<View>(R.id.textview_itemdealinfo_deal_fields).setOnClickListener {
            detailsActionClick.invoke(DetailsActionEvents.ShowDealFields)
        }
        findViewById<View>(R.id.textview_itemdealinfo_deal_tags).setOnClickListener {
            detailsActionClick.invoke(DetailsActionEvents.ShowTags)
        }

        bind {
            // With a null deal the whole block is skipped, so none of the card's views are
            // rewritten on that bind.
            item.deal?.apply {
                textDealName.text = name
                textStageName.text = lastStage?.name

                // The stage line is built from two optional segments: the time in the current
                // stage, from the last transition, and the pipeline start date, from the first.
                // With no transitions it stays empty; with exactly one, both segments come from
                // that same transition.
                val stateAtPeriodString = SpannableStringBuilder()
                stageTransitions.transitions.lastOrNull()?.let { stageTransitionEntity ->
                    stateAtPeriodString.append(context.getString(R.string.in_stage_for))
                        .append(" ")
                    val nowTime = Date().time
                    val stageStartTime =
                        parseDateTime(stageTransitionEntity.whenTimestamp)?.time ?: nowTime
                    // Records where the period text starts, so that only the period, and not the
                    // "in stage for" label, is made bold.
                    val stageSpanStart = stateAtPeriodString.length
                    // A stage entered today shows the one-day string plus a trailing space instead
                    // of a computed period; older stages get the period between the stage start
                    // and now.
                    if (isSameDay(stageStartTime, nowTime)) stateAtPeriodString.append(
                        context.getString(
                            R.string.one_day
                        ) + " "
                    ) else stateAtPeriodString.append(
                        getPipelinePeriodBetweenDates(
                            stageStartTime, nowTime
                        )
                    )
                    // INCLUSIVE_EXCLUSIVE bolds exactly the characters appended after
                    // stageSpanStart, and text appended later at the end of the span is not
                    // bolded.
                    stateAtPeriodString.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stageSpanStart,
                        stateAtPeriodString.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }

                stageTransitions.transitions.firstOrNull()?.let { transition ->
                    stateAtPeriodString.append(context.getString(R.string.in_pipeline_since))
                        .append(" ")
                    // As above, the span starts after the label so that only the formatted date is
                    // bold.
                    val spanStart = stateAtPeriodString.length
                    stateAtPeriodString.append(formatShortDate(transition.whenTimestamp))
                    stateAtPeriodString.setSpan(
                        StyleSpan(Typeface.BOLD),
                        spanStart,
                        stateAtPeriodString.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                // Copies the builder into an immutable Spanned, which keeps both bold spans.
                textStageDate.text = SpannedString.valueOf(stateAtPeriodString)

                var priceString = StringBuilder()
                // A null or empty amount leaves the inner chain null and falls through to "$0".
                // Otherwise it is parsed as a BigDecimal and grouped with US formatting, so
                // "1234.5" becomes "$1,234.5".
                amount?.let {
                    if (it.isEmpty()) null else it.let { price ->
                        "$${NumberFormat.getInstance(
                            Locale.US
                        ).format(BigDecimal(price))}"
                    }
                }?.let { priceString.append(it) } ?: priceString.append("$0")

                // Continues the same line, for example "$1,234.5 • 50% • " followed by the
                // expected-date label and a space; the percentage comes from
                // probabilityPercentsOrDefault, so it is present even when no probability is set.
                priceString
                    .append(" • ")
                    .append("$probabilityPercentsOrDefault%")
                    .append(" • ")
                    .append(context.getString(R.string.exp_data))
                    .append(" ")

                // The date after the label prefers the actual close date, then the expected one;
                // when both are null or empty it shows the no-expected-close-date text instead.
                val dateSuffix = when {
                    actualClose?.isNotEmpty() == true -> {
                        formatDate(actualClose)
                    }
                    expectedClose?.isNotEmpty() == true -> {
                        formatDate(expectedClose)
                    }
                    else -> {
                        context.getString(R.string.no_expected_close_date)
                    }
                }
                priceString.append(dateSuffix)

                // Resolves the pipeline's colour to a resource, or blue when the lookup returns
                // null. getColorStateList can still return null, which hides the slider below.
                val progressColor = ContextCompat.getColorStateList(
                    context,
                    itemView.getPipelineColorResourceId(stageTransitions.pipelineColor)
                        ?: R.color.blue
                )

                // Same lookup for the translucent variant, which is used for the unfilled part of
                // the track.
                val progressColorTransparent = ContextCompat.getColorStateList(
                    context,
                    itemView.getPipelineTransparentColorResourceId(stageTransitions.pipelineColor)
                        ?: R.color.blue_transparent_20
                )

                // The progress slider shows only for deals that are not final and only when both
                // track colours resolved.
                sliderStageProgress.visibility(
                    !isFinal &&
                            progressColor != null && progressColorTransparent != null
                )

                val progress = item.stageProgress

                // Clamps progress into 0..1, so 1.3 becomes 1 and -0.2 becomes 0. A Material
                // Slider rejects values outside its range.
                val finalProgress = when {
                    progress > 1f -> 1f
                    progress < 0f -> 0f
                    else -> progress
                }

                sliderStageProgress.value =
                    finalProgress

                // A zero thumb radius hides the handle, so the slider reads as a coloured progress
                // bar.
                sliderStageProgress.thumbRadius = 0

                progressColor?.let { sliderStageProgress.trackActiveTintList = it }
                progressColorTransparent?.let { sliderStageProgress.trackInactiveTintList = it }

                // Visibility is driven by a non-empty description. A null description passes null
                // to the visibility extension.
                textDealDescription.visibility(description?.let { it.isNotEmpty() })
                textDealDescription.text = description

                // The show-more/less control is attached only for a non-empty description, using a
                // five-line length setting and bold action-coloured labels. It reads the text
                // already set on the view just above, so that assignment must come first.
                description?.takeIf { it.isNotEmpty() }?.let {
                    ShowMoreLess.Builder(itemView.context)
                        .textLengthAndLengthType(5, ShowMoreLess.TYPE_LINE)
                        .showMoreLabel(itemView.context.getString(R.string.show_more))
                        .showLessLabel(itemView.context.getString(R.string.show_less))
                        .showMoreLabelColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.cpv_text_action
                            )
                        )
                        .showLessLabelColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.cpv_text_action
                            )
                        )
                        .labelBold(true)
                        .build()
                        .addShowMoreLess(
                            textDealDescription,
                            textDealDescription.text,
                            false
                        )
                }

                // Each privacy type sets its own icon colour plus title and subtitle: Private uses
                // red, ReadOnly yellow, ReadWrite green with the public texts, and Custom purple.
                when (privacy.privacyType) {
                    PrivacyType.Private -> {
                        iconPrivacy.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.ic_privacy_red
                            )
                        )
                        textPrivacyTitle.text =
                            context.getString(R.string.contact_private_title)
                        textPrivacySubtitle.text =
                            context.getString(R.string.contact_private_subtitle)
                    }
                    PrivacyType.ReadOnly -> {
                        iconPrivacy.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.ic_privacy_yellow
                            )
                        )
                        textPrivacyTitle.text =
                            context.getString(R.string.contact_read_only_title)
                        textPrivacySubtitle.text =
                            context.getString(R.string.contact_read_only_subtitle)
                    }
                    PrivacyType.ReadWrite -> {
                        iconPrivacy.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.ic_privacy_green
                            )
                        )
                        textPrivacyTitle.text =
                            context.getString(R.string.contact_public_title)
                        textPrivacySubtitle.text =
                            context.getString(R.string.contact_public_subtitle)
                    }
                    PrivacyType.Custom -> {
                        iconPrivacy.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.ic_privacy_purple
                            )
                        )
                        textPrivacyTitle.text =
                            context.getString(R.string.contact_custom_privacy_title)
                        textPrivacySubtitle.text =
                            context.getString(R.string.contact_custom_subtitle)
                    }
                }

                // With an owner, the avatar is drawn from the owner's URL and full name; with
                // none, the name becomes the unassigned text and the avatar a fixed unassigned
                // drawable.
                owner?.let { user ->
                    textOwnerName.text = user.fullName

                    avatarOwner.setAvatar(
                        user.avatarUrl, user.fullName,
                        12,
                        6
                    )
                } ?: run {
                    textOwnerName.text = context.getString(R.string.unassigned)
                    avatarOwner.setDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.background_profile_avatar_unassigned
                        )
                    )
                }

                // The price line is written last, once the probability and date suffix have been
                // appended to it.
                textDealPrice.text = priceString.toString()
            }
        }
    }


/**
 * Delegate for the related-contacts section. The title and the add link both pass the whole item,
 * while the per-contact callbacks are handed to the contacts view on every bind.
 */
fun dealRelatedContactsDelegate(
    contactsClickListener: (DealRelatedContactsItem) -> Unit,
    contactClickListener: (contact: NewDealRelatedContactEntity) -> Unit,
    showNoteClickLister: (contact: NewDealRelatedContactEntity) -> Unit,
    addContactClickListener: (DealRelatedContactsItem) -> Unit,
    removeContactClickLister: (contact: NewDealRelatedContactEntity) -> Unit
) =
    adapterDelegate<DealRelatedContactsItem, HeterogeneousAdapter.Item>(R.layout.item_deal_related_contacts) {

        findViewById<View>(R.id.textview_itemdeal_related_contacts_title).setOnClickListener {
            contactsClickListener.invoke(item)
        }
        findViewById<View>(R.id.textview_itemdeal_add_related_contacts).setOnClickListener {
            addContactClickListener.invoke(item)
        }

        val listContacts = findViewById<NewDealRelatedContactsView>(R.id.view_itemdeal_related_contacts)

        bind {
            // A missing deal binds an empty list, so the view is still cleared when there is
            // nothing to show.
            listContacts.setRelatedContacts(
                item.deal?.allRelatedContacts ?: emptyList(),
                contactClickListener,
                showNoteClickLister,
                removeContactClickLister
            )
        }
    }

/**
 * Delegate for the deal's data fields. A tap on the row and the view's trailing callback both
 * report the currently bound item through dataFieldsClickListener.
 */
fun dealDataFieldsDelegate(
    dataFieldsClickListener: (DealFieldsItem) -> Unit,
    fieldChanged: (entryId: String, newValue: String) -> Unit,
    choiceFieldClicked: (entryId: String) -> Unit,
    userFieldClicked: (entryId: String) -> Unit,
    emailClicked: (entryId: String) -> Unit
) =
    adapterDelegate<DealFieldsItem, HeterogeneousAdapter.Item>(R.layout.item_deal_data_fields) {

        itemView.setOnClickListener {
            dataFieldsClickListener.invoke(item)
        }

        val listDataFields = findViewById<NewDealDataFieldsView>(R.id.dealdatafieldsview_itemdeal_fields)

        bind {
            // Field-edit, choice, user and email callbacks are identified by entry id, and the
            // users list is passed alongside the fields.
            listDataFields.setDataFields(
                item.dataFields,
                item.users,
                fieldChanged,
                choiceFieldClicked,
                userFieldClicked,
                emailClicked
            ) {
                // The trailing lambda reuses the row-click behaviour, so a click inside the fields
                // view acts like a tap on the row.
                dataFieldsClickListener.invoke(item)
            }
        }
    }

/**
 * Delegate for the tags section; a tap on the title reports the item, and a missing deal binds an
 * empty tag list.
 */
fun dealTagsDelegate(
    tagsClickListener: (DealTagsItem) -> Unit
) =
    adapterDelegate<DealTagsItem, HeterogeneousAdapter.Item>(R.layout.item_deal_tags) {

        findViewById<View>(R.id.textview_itemdealtags_title).setOnClickListener {
            tagsClickListener.invoke(item)
        }

        val listTags = findViewById<DealTagsView>(R.id.dealtagsview_tags)

        bind {
            listTags.setTags(item.deal?.tags ?: emptyList())
        }
    }

/**
 * Delegate for overdue activities on the shared interactions layout. Like the pending and past
 * delegates, it resets the title and both listeners on every bind.
 */
fun dealOverdueActivitiesDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (
        id: String,
        type: String,
        activityType: ActivityType,
        interactionEventType: ContactInteractionsView.InteractionEventType
    ) -> Unit,
    emailClickListener: (email: String) -> Unit
) =
    adapterDelegate<DealOverdueActivitiesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {

        // This title view is looked up again below as textTitle; the same view is both clickable
        // and relabelled.
        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val textTitle = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val listInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            textTitle.text = getString(R.string.overdue_interactions)
            // Overdue interactions go in the first argument with the second left null, the reverse
            // of the pending and past delegates; the last argument is always an empty list.
            listInteractions.setInteractions(item.interactions, null, item.calendars, listOf())
            listInteractions.setMenuClickListener(showOptionsMenuAction)
            listInteractions.setEmailClickListener(emailClickListener)
        }
    }

/**
 * Delegate for pending activities, identical to the overdue one except for its title and the
 * argument slot that receives the interactions.
 */
fun dealPendingActivitiesDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (
        id: String,
        type: String,
        activityType: ActivityType,
        interactionEventType: ContactInteractionsView.InteractionEventType
    ) -> Unit,
    emailClickListener: (email: String) -> Unit
) =
    adapterDelegate<DealPendingActivitiesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {

        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val textTitle = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val listInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            textTitle.text = getString(R.string.pending_interactions)
            // Interactions go in the second argument with the first null.
            listInteractions.setInteractions(null, item.interactions, item.calendars, listOf())
            listInteractions.setMenuClickListener(showOptionsMenuAction)
            listInteractions.setEmailClickListener(emailClickListener)
        }
    }

/**
 * Delegate for past activities, sharing the pending delegate's argument layout and differing only
 * in its title string and item type.
 */
fun dealPastActivitiesDelegate(
    interactionsClickListener: () -> Unit,
    showOptionsMenuAction: (
        id: String,
        type: String,
        activityType: ActivityType,
        interactionEventType: ContactInteractionsView.InteractionEventType
    ) -> Unit,
    emailClickListener: (email: String) -> Unit
) =
    adapterDelegate<DealPastActivitiesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {

        findViewById<View>(R.id.textview_iteminteractions_title).setOnClickListener {
            interactionsClickListener.invoke()
        }

        val textTitle = findViewById<TextView>(R.id.textview_iteminteractions_title)
        val listInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)

        bind {
            textTitle.text = getString(R.string.past_interactions)
            listInteractions.setInteractions(null, item.interactions, item.calendars, listOf())
            listInteractions.setMenuClickListener(showOptionsMenuAction)
            listInteractions.setEmailClickListener(emailClickListener)
        }
    }

/**
 * Placeholder shown when there are no activities; it has no bind block, and a tap anywhere on the
 * row invokes the callback.
 */
fun dealEmptyActivitiesDelegate(
    interactionsClickListener: () -> Unit
) =
    adapterDelegate<DealEmptyActivitiesItem, HeterogeneousAdapter.Item>(R.layout.item_deal_empty_activities) {
        itemView.setOnClickListener {
            interactionsClickListener.invoke()
        }
    }

/**
 * Delegate for the change-log preview. Each bind builds a fresh nested adapter over a small
 * RecyclerView, and a tap on the row invokes the callback.
 */
fun dealChangeLogDelegate(
    changeLogClickListener: () -> Unit
) =
    adapterDelegate<DealChangeLogsItem, HeterogeneousAdapter.Item>(R.layout.item_deal_change_logs) {

        itemView.setOnClickListener {
            changeLogClickListener.invoke()
        }

        val listLogs = findViewById<RecyclerView>(R.id.recyclerview_itemdealchangelog_logs)

        bind {

            // A new adapter is created on every bind and replaces the previous one when assigned
            // below.
            val changeLogsAdapter = HeterogeneousAdapter()
            // Runs before the padding decoration is added again on each bind, since
            // addItemDecoration appends rather than replaces.
            listLogs.removeItemDecorations()
            // Dropping the item animator stops change animations on the nested list, whose adapter
            // is replaced on every bind.
            listLogs.itemAnimator = null
            listLogs.addItemDecoration(
                CommonListPaddingDecoration(
                    16,
                    16
                )
            )

            // The nested adapter's single delegate draws one change log per row from the log and
            // the shared users list.
            changeLogsAdapter.addDelegate(
                adapterDelegate<ChangeLogItem, HeterogeneousAdapter.Item>(R.layout.item_deal_change_log) {

                    val view = findViewById<DealChangeLogView>(R.id.dealchangelogviewview_itemdealchangelog)

                    bind {
                        view.setChangeLog(item.changeLog, item.users)
                    }
                }
            )

            // Only the first five change logs are shown in the preview
            val logItems = item.changeLogs.take(5).map {
                // Each shown log is paired with the same users list; eight logs yield five items
                // and three logs yield three.
                ChangeLogItem(
                    it, item.users
                )
            }
            changeLogsAdapter.setItems(logItems)

            // Setting the adapter last means the list first appears with its items already in
            // place.
            listLogs.adapter = changeLogsAdapter

        }
    }
