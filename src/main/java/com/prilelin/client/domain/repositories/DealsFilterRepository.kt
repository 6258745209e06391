/*
 * Reads and stores the deals filter. The getter and the emptiness check are Singles, while
 * updateDealsFilter is synchronous with no result.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.DealsFilterEntity

import io.reactivex.Single

interface DealsFilterRepository {
    fun getDealsFilter(): Single<DealsFilterEntity>
    fun updateDealsFilter(filter: DealsFilterEntity)
    fun isDealsFilterEmpty(): Single<Boolean>
}
