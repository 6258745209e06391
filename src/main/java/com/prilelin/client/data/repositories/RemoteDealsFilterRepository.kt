/*
 * Stores the deals filter in the local database and reads it back as a domain entity. Both reads
 * subscribe on the IO scheduler, but updateDealsFilter inserts directly on whatever thread calls
 * it.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.entities.database.DealsFilterDBEntity
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.repositories.DealsFilterRepository

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class RemoteDealsFilterRepository(private val database: NimbleDatabase) : DealsFilterRepository {

    /**
     * The insert is not wrapped in an Rx type, so it runs synchronously on the calling thread.
     */
    override fun updateDealsFilter(filter: DealsFilterEntity) {
        database.dealsFilterDao().insert(DealsFilterDBEntity(filter))
    }

    override fun getDealsFilter(): Single<DealsFilterEntity> {
        return database
            .dealsFilterDao()
            .getDealsFilter()
            .map { it.entity }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Reports true when the DAO returns no stored filter rows, and false otherwise.
     */
    override fun isDealsFilterEmpty(): Single<Boolean> {
        return database
            .dealsFilterDao()
            .getDealsFilters()
            .map { it.isEmpty() }
            .subscribeOn(Schedulers.io())
    }

}
