/*
 * Stores the agenda filter in the local database and reads it back. The write runs at once on the
 * caller's thread. Both reads are Singles subscribed on the io scheduler.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.entities.database.AgendaFilterDBEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.repositories.AgendaFilterRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class RemoteAgendaFilterRepository(
    private val database: NimbleDatabase
) : AgendaFilterRepository {
    override fun setAgendaFilter(filter: AgendaFilterEntity) {
        // Runs synchronously with no Rx wrapper, so the insert blocks whichever thread calls it.
        database.agendaFilterDao().insert(AgendaFilterDBEntity(filter))
    }

    override fun getAgendaFilter(): Single<AgendaFilterEntity> {
        return database.agendaFilterDao().getAgendaFilter()
            .map { agendaFilterDBEntity -> agendaFilterDBEntity.entity }
            .subscribeOn(Schedulers.io())
    }

    override fun isAgendaFilterEmpty(): Single<Boolean> {
        // Loads the list of stored filters and reports true only when it has no rows.
        return database.agendaFilterDao().getAgendaFilters()
            .map { agendaFilter -> agendaFilter.isEmpty() }
            .subscribeOn(Schedulers.io())
    }
}
