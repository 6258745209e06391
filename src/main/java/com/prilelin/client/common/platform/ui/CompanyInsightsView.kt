/*
 * Shows company facts as title and value rows in a RecyclerView that sits inside an inflated
 * layout. Each call to setCompanyInsights sets a new layout manager and a new adapter with one
 * delegate for CompanyInsightsItem. It then turns every field of the entity that is present and
 * non-empty into one row, in a fixed order: employees, founded, revenue, type, industries,
 * keywords. A null entity, or one whose fields are all null or empty, gives an empty list.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CompanyInsightsEntity

class CompanyInsightsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The RecyclerView that setCompanyInsights looks up by id comes from this inflated layout.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * The title is a localized label from resources and the description is the entity's value.
     */
    class CompanyInsightsItem(
            val title: String,
            val description: String
    ) : HeterogeneousAdapter.Item

    fun setCompanyInsights(
            companyInsights: CompanyInsightsEntity?
    ) {
        // Unlike the comments list, item decorations are left untouched here. Only the layout
        // manager and adapter are replaced.
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            layoutManager = LinearLayoutManager(context)
            val localAdapter = HeterogeneousAdapter()
            localAdapter.addDelegate(adapterDelegate<CompanyInsightsItem, HeterogeneousAdapter.Item>(R.layout.item_company_insights) {

                val textViewTitle = findViewById<TextView>(R.id.textview_itemcompanyinsights_title)
                val textViewDescription = findViewById<TextView>(R.id.textview_itemcompanyinsights_description)

                bind {
                    textViewTitle.text = item.title
                    textViewDescription.text = item.description
                }
            })

            // Rows appear in the order of the blocks below.
            val companyInsightsItems = mutableListOf<CompanyInsightsItem>()
            // takeIf drops empty strings, so a companySize of "" gives no Employees row rather
            // than a blank one.
            companyInsights?.companySize?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.employees), it)
                )
            }
            companyInsights?.dateFounded?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.founded), it)
                )
            }
            companyInsights?.revenue?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.revenue), it)
                )
            }
            companyInsights?.companyType?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.type), it)
                )
            }
            // For the list fields, isNotEmpty only tests the list's size, so a list of blank
            // strings still makes a row. The lambda returns each element unchanged, so the default
            // ", " separator applies: ["Finance","Retail"] gives "Finance, Retail".
            companyInsights?.industries?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.industries), it.joinToString { item -> item })
                )
            }
            companyInsights?.keywords?.takeIf { it.isNotEmpty() }?.let {
                companyInsightsItems.add(
                        CompanyInsightsItem(resources.getString(R.string.keywords), it.joinToString { item -> item })
                )
            }
            // toList passes a read-only copy rather than the mutable builder list.
            localAdapter.setItems(companyInsightsItems.toList())
            adapter = localAdapter
        }
    }
}
