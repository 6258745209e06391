package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.DealsFilterEntity

import io.reactivex.Single

interface DealsFilterRepository {
    val dealsFilter: Single<DealsFilterEntity>
    /**
     * Returns nothing, the same shape as setAgendaFilter.
     */
    fun updateDealsFilter(filter: DealsFilterEntity)
    val isDealsFilterEmpty: Single<Boolean>
}
