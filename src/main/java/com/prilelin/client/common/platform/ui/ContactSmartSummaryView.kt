/*
 * Shows a contact's summary entries as rows in a vertical RecyclerView taken from a shared
 * container layout. setSmartSummary builds a new LinearLayoutManager and HeterogeneousAdapter on
 * each call, registers one delegate for SmartSummaryItem, turns the input pairs into items and
 * attaches the adapter. Each row shows a localized label chosen by entry type, plus the entry text
 * with tappable links.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SmartSummaryType

class ContactSmartSummaryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating into this FrameLayout puts recyclerview_container under this view, which lets
        // setSmartSummary find it.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Each call replaces the layout manager and adapter, dropping earlier content; an empty list
     * leaves the list empty.
     */
    fun setSmartSummary(summary: List<Pair<SmartSummaryType, String>>, contactFirstName: String) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            layoutManager = LinearLayoutManager(context)

            HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<SmartSummaryItem, HeterogeneousAdapter.Item>(R.layout.item_contact_summary) {
                    // These lookups run once per created row view, not on every bind.
                    val (textSummaryType, textSummaryText) = Pair(
                        findViewById<TextView>(R.id.textview_itemcontactsummary_summary_type),
                        findViewById<TextView>(R.id.textview_itemcontactsummary_summary_text)
                    )

                    bind {
                        // This when is used as a value, so it must cover every SmartSummaryType,
                        // and a new type needs a branch here.
                        textSummaryType.text = when (item.type) {
                            SmartSummaryType.Influence -> resources.getString(R.string.influence)
                            // contactFirstName is captured from the call that built this adapter
                            // and is formatted into the Bio label.
                            SmartSummaryType.Bio -> resources.getString(R.string.contacts_bio, contactFirstName)
                            SmartSummaryType.Experience -> resources.getString(R.string.experience)
                            SmartSummaryType.Keywords -> resources.getString(R.string.matched_keywords)
                            SmartSummaryType.Location -> resources.getString(R.string.location)
                            SmartSummaryType.Websites -> resources.getString(R.string.websites)
                            SmartSummaryType.Birthday -> resources.getString(R.string.birthday)
                        }
                        textSummaryText.text = item.text
                        // Lets the TextView react to taps on links in the text.
                        textSummaryText.movementMethod = LinkMovementMethod.getInstance()
                    }
                })

                // Keeps input order, with the pair's first value as type and its second as text.
                setItems(summary.map { SmartSummaryItem(it.first, it.second) })
            }.also { adapter = it }
        }
    }

    class SmartSummaryItem(val type: SmartSummaryType, val text: String): HeterogeneousAdapter.Item
}
