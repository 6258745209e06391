package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactCompanyEntity

/**
 * All of a contact's companies form one row, shown by ContactCompaniesView.
 */
data class ContactCompaniesItem(
    val companies: List<ContactCompanyEntity>
) : HeterogeneousAdapter.Item
