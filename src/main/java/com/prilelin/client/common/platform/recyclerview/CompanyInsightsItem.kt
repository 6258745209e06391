package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CompanyInsightsEntity

/**
 * All of a company's insights form one row, shown by CompanyInsightsView.
 */
data class CompanyInsightsItem(
    val companyInsights: CompanyInsightsEntity
) : HeterogeneousAdapter.Item
