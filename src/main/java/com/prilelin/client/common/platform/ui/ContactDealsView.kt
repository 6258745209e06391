/*
 * A FrameLayout that inflates a recycler container and shows one row per deal found in a list of
 * proceedings. Each row shows a name, a dollar amount, a probability percentage, and a date line
 * with any description appended. setDeals builds a new layout manager and HeterogeneousAdapter on
 * each call and registers a single delegate for DealItem. It then converts proceedings into
 * DealItem rows and attaches the adapter last. Row taps report the activity id, deal id and
 * activity type, and the email callback is handed to linkifyText for the date line.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.linkifyText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.actualClose
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.name
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

class ContactDealsView
@JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr)
{
    init {
        // Inflates into this view, so setDeals can find recyclerview_container with findViewById
        // on itself.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    // Every call installs a fresh layout manager and adapter, so rows and scroll state from an
    // earlier call are discarded; dealFields is only read for NewDeal activities.
    fun setDeals(deals: List<ProceedingEntity>,
                 dealFields: List<NewDealPipelineFieldEntity>,
                 dealClickListener: (String, String, ActivityType) -> Unit,
                 emailClickListener: (String) -> Unit)
    {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_container)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        val adapter = HeterogeneousAdapter()

        // The block runs once per view holder, so the findViewById lookups below happen once,
        // while bind runs each time a holder is reused for another item.
        adapter.addDelegate(adapterDelegate<DealItem, HeterogeneousAdapter.Item>(R.layout.item_contact_deal)
            {
                // this.item is read when the tap happens, so a recycled holder reports the item it
                // currently shows, not the first one it was created for.
                itemView.setOnClickListener {
                    dealClickListener(this.item.activityId, this.item.dealId, this.item.activityType)
                }

                val name = findViewById<TextView>(R.id.textview_itemcontactdeal_name)
                val amount = findViewById<TextView>(R.id.textview_itemcontactdeal_amount)
                val date = findViewById<TextView>(R.id.textview_itemcontactdeal_date)
                val probability = findViewById<TextView>(R.id.textview_itemcontactdeal_probability)

                bind {
                    name.text = this.item.name
                    // A null or empty amount shows "$0"; otherwise the string is parsed as a
                    // BigDecimal and grouped in US style, e.g. "1234567.5" becomes "$1,234,567.5".
                    amount.text = this.item.amount?.takeUnless { it.isNullOrEmpty() }?.let {
                        "$${NumberFormat.getInstance(Locale.US).format(BigDecimal(it))}"
                    } ?: "$0"
                    probability.text = "${this.item.probability}%"

                    // The date prefers actualClose, then expectedClose, then the no_date string. A
                    // non-empty description follows after ". ", e.g. "<formatted date>. Call
                    // back".
                    date.text = StringBuilder().apply {
                        append(when {
                            this@adapterDelegate.item.actualClose?.isNotEmpty() == true -> {
                                formatDate(this@adapterDelegate.item.actualClose)
                            }
                            this@adapterDelegate.item.expectedClose?.isNotEmpty() == true -> {
                                formatDate(this@adapterDelegate.item.expectedClose)
                            }
                            else -> {
                                this@adapterDelegate.context.getString(R.string.no_date)
                            }
                        })
                        this@adapterDelegate.item.description?.takeIf { it.isNotEmpty() }?.let {
                            append(". ")
                            append(this@adapterDelegate.item.description)
                        }
                    }.toString()

                    // Runs after the text is assigned because linkifying works on the text already
                    // in the view.
                    date.linkifyText(emailClickListener)
                }
            })

        // mapNotNull drops proceedings with no activity type id, a type other than Deal or
        // NewDeal, or a missing deal payload for their type.
        adapter.setItems(deals.mapNotNull {
                it.details.activity?.activityType?.typeId?.let { activityType ->
                    when (ActivityType.fromString(activityType)) {
                        ActivityType.Deal -> {
                            // For Deal, the closed value goes into the actualClose slot, so the
                            // date line shows it ahead of expectedClose when it is non-empty.
                            it.details.activity?.details?.deal?.let { deal ->
                                DealItem(deal.activityId,
                                    deal.dealId,
                                    ActivityType.Deal,
                                    deal.name,
                                    deal.amount,
                                    deal.probabilityPercents.toString(),
                                    deal.description,
                                    deal.expectedClose,
                                    deal.closed)
                            }
                        }
                        ActivityType.NewDeal -> {
                            // The new deal is copied with dealFields as its standardFields before
                            // any value is read, so getProbabilityPercentsOrDefault works on the
                            // copy holding the caller's fields.
                            it.details.activity?.details?.newDeal?.copy(standardFields = dealFields)?.let { deal ->
                                DealItem(deal.activityId,
                                    deal.dealId,
                                    ActivityType.NewDeal,
                                    deal.name,
                                    deal.amount,
                                    deal.getProbabilityPercentsOrDefault(),
                                    deal.description,
                                    deal.expectedClose,
                                    deal.actualClose)
                            }
                        }
                        else -> {
                            null
                        }
                    }
                }
            })

        // The adapter is attached only after its items are set, so the list shows the full set of
        // rows.
        recyclerView.adapter = adapter
    }

    // Row model for the single delegate. Only activityId, dealId, activityType and name are
    // required, and the remaining text fields default to null, which bind turns into "$0", "null%"
    // or the no_date text.
    data class DealItem(val activityId: String,
                        val dealId: String,
                        val activityType: ActivityType,
                        val name: String,
                        val amount: String? = null,
                        val probability: String? = null,
                        val description: String? = null,
                        val expectedClose: String? = null,
                        val actualClose: String? = null) : HeterogeneousAdapter.Item
}
