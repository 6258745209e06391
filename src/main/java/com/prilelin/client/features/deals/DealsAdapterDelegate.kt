/*
 * Builds the RecyclerView adapter delegates that turn deal-list items into rows: stage headers, a
 * loading indicator, empty-stage and "more deals" placeholders, deal cards and pipeline choices.
 * Each delegate uses the adapterDelegates DSL. The outer block runs once per created view holder
 * to look up views and attach click listeners, and the inner bind block runs for every item bound
 * into that holder. The deal-list delegates share the StickyHeaderHeterogeneousAdapter.Item type
 * and mostly come in pairs, one for DealEntity-based items and one for NewDealEntity-based items,
 * while the pipeline delegates target HeterogeneousAdapter.Item. Click callbacks receive the
 * entity behind the row, never the view.
 */
package com.prilelin.client.features.deals

import android.view.View
import android.view.getPipelineColorResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.ui.ContactAvatarsView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import java.text.NumberFormat
import java.util.Locale
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.probabilityPercents
import com.prilelin.client.domain.entities.probabilityPercentsOrDefault
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.actualClose
import com.prilelin.client.domain.entities.previousStage
import com.prilelin.client.domain.entities.isWon
import com.prilelin.client.domain.entities.isLost
import com.prilelin.client.domain.entities.isPrivate

/**
 * Renders a HeaderItem as a single text row showing its label; the view lookup happens once per
 * holder and only the text changes on rebind.
 */
internal val headerDelegate: AdapterDelegate<List<StickyHeaderHeterogeneousAdapter.Item>> =
    adapterDelegate<HeaderItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_deals_header) {
        val textStageName =
            findViewById<TextView>(R.id.textview_itemdealsheader)
        bind {
            textStageName.text = item.label
        }
    }

/**
 * Shows the progress bar layout for a ProgressBarItem; there is no bind step because the row
 * carries no item data.
 */
internal val progressBarDelegate: AdapterDelegate<List<StickyHeaderHeterogeneousAdapter.Item>> =
    adapterDelegate<ProgressBarItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_progress_bar) { }

/**
 * Placeholder row for a stage with no deals; it has no bind block, so its layout text stays as
 * inflated and only the click target is wired.
 */
internal fun emptyStageDelegate(itemClickListener: (DealStageEntity) -> Unit) =
    adapterDelegate<EmptyStageItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_deals_empty) {
        // Only this text view is clickable, not the whole row; the listener reads item at click
        // time, so after recycling it reports the stage of the item currently bound.
        findViewById<View>(R.id.textview_itemdealsempty).setOnClickListener {
            itemClickListener((item).stage)
        }
    }

/**
 * Same placeholder as emptyStageDelegate but for EmptyNewStageItem, passing a NewDealStageEntity
 * to the callback.
 */
internal fun emptyNewStageDelegate(itemClickListener: (NewDealStageEntity) -> Unit) =
    adapterDelegate<EmptyNewStageItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_deals_empty) {
        findViewById<View>(R.id.textview_itemdealsempty).setOnClickListener {
            itemClickListener((item).stage)
        }
    }

/**
 * Row that reports how many of a stage's deals are hidden; tapping anywhere on it passes that
 * stage to the callback.
 */
internal fun moreDealsDelegate(itemClickListener: (DealStageEntity) -> Unit) =
    adapterDelegate<MoreDealsItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_more_deals) {
        itemView.setOnClickListener {
            itemClickListener((item).stage)
        }
        val textDealsCount = findViewById<TextView>(R.id.textview_itemmoredeals)

        // The hidden count is inserted into a string template, so a count of 5 shows whatever
        // more_items_template makes of 5.
        bind {
            textDealsCount.text = context.getString(
                R.string.more_items_template,
                item.invisibleItemCount
            )
        }

    }

/**
 * Same as moreDealsDelegate for MoreNewDealsItem, handing back a NewDealStageEntity.
 */
internal fun moreNewDealsDelegate(itemClickListener: (NewDealStageEntity) -> Unit) =
    adapterDelegate<MoreNewDealsItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_more_deals) {
        itemView.setOnClickListener {
            itemClickListener((item).stage)
        }
        val textDealsCount = findViewById<TextView>(R.id.textview_itemmoredeals)

        bind {
            textDealsCount.text = context.getString(
                R.string.more_items_template,
                item.invisibleItemCount
            )
        }

    }

/**
 * Deal card for DealItem. Views are looked up once when the holder is created and kept in locals,
 * so bind only assigns values, and every optional view gets its visibility set on each bind
 * because a recycled holder may still show state from the previous deal.
 */
internal fun dealDelegate(itemClickListener: (DealEntity) -> Unit) =
    adapterDelegate<DealItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_deal) {
        itemView.setOnClickListener {
            itemClickListener((item).deal)
        }

        val textDate =
            findViewById<TextView>(R.id.textview_itemdeal_date)
        val iconPrivacy =
            findViewById<ImageView>(R.id.imageview_itemdeal_privacy)
        val textName =
            findViewById<TextView>(R.id.textview_itemdeal_name)
        val textAmount =
            findViewById<TextView>(R.id.textview_itemdeal_amount)
        val textDescription =
            findViewById<TextView>(R.id.textview_itemdeal_description)
        val textStatus =
            findViewById<TextView>(R.id.textview_itemdeal_status)
        val textProbability =
            findViewById<TextView>(R.id.textview_itemdeal_probability)
        val listRelatedContactsAvatars =
            findViewById<ContactAvatarsView>(R.id.relatedcontactsview_itemdeal_avatars)
        val viewDealSeparator =
            findViewById<View>(R.id.view_itemdeal_deal_separator)
        val viewHeaderSeparator =
            findViewById<View>(R.id.view_itemdeal_header_separator)

        bind {
            // The close date wins over the expected one; a null or empty string falls through, and
            // with neither date the row shows the no_expected_close_date text instead.
            textDate.text = if (item.deal.closed?.isNotEmpty() == true) {
                formatDate(item.deal.closed)
            } else if (item.deal.expectedClose?.isNotEmpty() == true) {
                formatDate(item.deal.expectedClose)
            } else {
                context.getString(R.string.no_expected_close_date)
            }
            textProbability.text =
                "${item.deal.probabilityPercents}%"
            // The privacy icon is replaced on every bind, private or public, so no icon from a
            // previously bound deal remains.
            iconPrivacy.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    if (item.deal.isPrivate) {
                        R.drawable.ic_private_grey_borderless
                    } else {
                        R.drawable.ic_public_grey_borderless
                    }
                )
            )
            textName.text = item.deal.name
            textDescription.text = item.deal.description
            // The text is assigned before hiding, so a recycled holder never keeps an old
            // description; null or empty hides the view so it takes no space.
            textDescription.isVisible = !item.deal.description.isNullOrEmpty()
            // A null or empty amount shows "$0". Otherwise the string is parsed as a BigDecimal
            // and grouped with US separators, so "1234567.5" becomes "$1,234,567.5". A string that
            // is not a number makes the BigDecimal constructor throw during bind.
            textAmount.text = item.deal.amount
                ?.takeIf { it.isNotEmpty() }
                ?.let { "$${NumberFormat.getInstance(Locale.US).format(java.math.BigDecimal(it))}" }
                ?: "$0"

            // Won and Lost show the status line in green or in the error color, each with the
            // deal's stage label; every other status hides it with GONE so it takes no space.
            when (DealStatusType.fromString(item.deal.status)) {
                DealStatusType.Won -> {
                    textStatus.visibility = View.VISIBLE
                    textStatus.text = getString(
                        R.string.won_on_template,
                        item.deal.stage.label
                    )
                    textStatus.setTextColor(
                        ContextCompat.getColor(
                            textStatus.context,
                            R.color.cpv_text_dark_green
                        )
                    )
                }
                DealStatusType.Lost -> {
                    textStatus.visibility = View.VISIBLE
                    textStatus.text = getString(
                        R.string.lost_on_template,
                        item.deal.stage.label
                    )
                    textStatus.setTextColor(
                        ContextCompat.getColor(
                            textStatus.context,
                            R.color.cpv_text_error
                        )
                    )
                }
                else -> {
                    textStatus.visibility = View.GONE
                }
            }

            // Related contacts are handed to the avatar view on every bind, replacing what a
            // recycled holder showed.
            listRelatedContactsAvatars.setContacts(item.deal.relatedContacts)

            // The last deal of a stage shows the header separator instead of the deal separator
            val isNextHeader = (bindingAdapter as StickyHeaderHeterogeneousAdapter)
                .items
                .getOrNull(layoutPosition + 1) is HeaderItem


            // At the end of the list getOrNull returns null, which is not a HeaderItem, so the
            // final deal keeps the deal separator. For items [Header, Deal, Deal, Header, Deal],
            // the deal at position 2 shows the header separator and the one at 4 shows the deal
            // separator. The check runs only at bind time, so inserting a header after a deal
            // needs that deal rebound before its separator changes.
            viewDealSeparator.isVisible = !isNextHeader
            viewHeaderSeparator.isVisible = isNextHeader
        }
    }

/**
 * Deal card for NewDealItem using the same item_deal layout and view lookups as dealDelegate, but
 * reading NewDealEntity extension properties.
 */
internal fun newDealDelegate(itemClickListener: (NewDealEntity) -> Unit) =
    adapterDelegate<NewDealItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_deal) {
        itemView.setOnClickListener {
            itemClickListener((item).deal)
        }

        val textDate =
            findViewById<TextView>(R.id.textview_itemdeal_date)
        val iconPrivacy =
            findViewById<ImageView>(R.id.imageview_itemdeal_privacy)
        val textName =
            findViewById<TextView>(R.id.textview_itemdeal_name)
        val textAmount =
            findViewById<TextView>(R.id.textview_itemdeal_amount)
        val textDescription =
            findViewById<TextView>(R.id.textview_itemdeal_description)
        val textStatus =
            findViewById<TextView>(R.id.textview_itemdeal_status)
        val textProbability =
            findViewById<TextView>(R.id.textview_itemdeal_probability)
        val listRelatedContactsAvatars =
            findViewById<ContactAvatarsView>(R.id.relatedcontactsview_itemdeal_avatars)
        val viewDealSeparator =
            findViewById<View>(R.id.view_itemdeal_deal_separator)
        val viewHeaderSeparator =
            findViewById<View>(R.id.view_itemdeal_header_separator)

        bind {

            // Same precedence as the DealItem card: actualClose first, then expectedClose, then
            // the fallback text.
            textDate.text = if (item.deal.actualClose?.isNotEmpty() == true) {
                formatDate(item.deal.actualClose)
            } else if (item.deal.expectedClose?.isNotEmpty() == true) {
                formatDate(item.deal.expectedClose)
            } else {
                context.getString(R.string.no_expected_close_date)
            }

            // Probability comes from probabilityPercentsOrDefault and gets a percent sign
            // appended, so 40 is shown as "40%".
            textProbability.text = "${item.deal.probabilityPercentsOrDefault}%"

            iconPrivacy.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    if (item.deal.isPrivate) {
                        R.drawable.ic_private_grey_borderless
                    } else {
                        R.drawable.ic_public_grey_borderless
                    }
                )
            )

            textName.text = item.deal.name
            textDescription.text = item.deal.description
            textDescription.isVisible = !item.deal.description.isNullOrEmpty()
            // Same amount formatting as the DealItem card: null or empty gives "$0", otherwise US
            // grouping such as "$1,234,567.5".
            textAmount.text = item.deal.amount
                ?.takeIf { it.isNotEmpty() }
                ?.let { "$${NumberFormat.getInstance(Locale.US).format(java.math.BigDecimal(it))}" }
                ?: "$0"

            // isWon is tested before isLost, so a deal for which both are true shows as won. The
            // label is the previous stage's name, or an empty string when previousStage is null,
            // which leaves the stage part of the template blank.
            when {
                item.deal.isWon -> {
                    textStatus.visibility = View.VISIBLE
                    textStatus.text = getString(
                        R.string.won_on_template,
                        item.deal.previousStage?.name ?: ""
                    )
                    textStatus.setTextColor(
                        ContextCompat.getColor(
                            textStatus.context,
                            R.color.cpv_text_dark_green
                        )
                    )
                }
                item.deal.isLost -> {
                    textStatus.visibility = View.VISIBLE
                    textStatus.text = getString(
                        R.string.lost_on_template,
                        item.deal.previousStage?.name ?: ""
                    )
                    textStatus.setTextColor(
                        ContextCompat.getColor(
                            textStatus.context,
                            R.color.cpv_text_error
                        )
                    )
                }
                else -> {
                    textStatus.visibility = View.GONE
                }
            }

            listRelatedContactsAvatars.setContacts(item.deal.relatedContacts)

            // The last deal of a stage shows the header separator instead of the deal separator
            val isNextHeader = (bindingAdapter as StickyHeaderHeterogeneousAdapter)
                .items
                .getOrNull(layoutPosition + 1) is HeaderItem


            // Same separator rule as the DealItem card, including the end-of-list case where the
            // deal separator stays visible.
            viewDealSeparator.isVisible = !isNextHeader
            viewHeaderSeparator.isVisible = isNextHeader
        }
    }

/**
 * Pipeline choice row for HeterogeneousAdapter lists; only the name is bound, and a tap hands back
 * the PipelineEntity.
 */
internal fun pipelineDelegate(itemClickListener: (PipelineEntity) -> Unit) =
    adapterDelegate<PipelineItem, HeterogeneousAdapter.Item>(R.layout.item_choose_deal_pipeline) {
        itemView.setOnClickListener {
            itemClickListener(item.pipeline)
        }

        val textName =
            findViewById<TextView>(R.id.textview_itemchoosedealpipeline_title)

        bind {
            textName.text = item.pipeline.name
        }
    }

/**
 * Pipeline choice row for NewDealPipelineEntity that adds a tinted circle icon and a stuck-deal
 * count to the name.
 */
internal fun newDealPipelineDelegate(itemClickListener: (NewDealPipelineEntity) -> Unit) =
    adapterDelegate<NewDealPipelineItem, HeterogeneousAdapter.Item>(R.layout.item_choose_deal_pipeline) {
        itemView.setOnClickListener {
            itemClickListener(item.pipeline)
        }

        val iconPipeline =
            findViewById<ImageView>(R.id.imageview_itemchoosedealpipeline_icon)
        val textName =
            findViewById<TextView>(R.id.textview_itemchoosedealpipeline_title)
        val textStuckCount =
            findViewById<TextView>(R.id.textview_itemchoosedealpipeline_stuck_count)

        bind {
            iconPipeline.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.background_circle_gray
                )?.apply {
                    // mutate() gives this holder its own drawable state, so tinting it does not
                    // change other drawables loaded from the same resource. SRC_IN paints the
                    // circle's shape in the pipeline color, with light_blue used when color is
                    // null or the resource lookup yields null.
                    mutate().colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(
                            context,
                            item.pipeline.color?.let { iconPipeline.getPipelineColorResourceId(it) }
                                ?: R.color.light_blue
                        ), BlendModeCompat.SRC_IN
                    )
                }
            )

            // The name is set on every bind like the other fields, so a recycled row never shows
            // the previous pipeline's title.
            textName.text = item.pipeline.name

            // The count label is shown only for a non-empty stuckCount, but its template text is
            // assigned in either case.
            textStuckCount.visibility(item.stuckCount.isNotEmpty())
            textStuckCount.text = getString(
                R.string.label_stuck_count_template,
                item.stuckCount
            )
        }
    }
