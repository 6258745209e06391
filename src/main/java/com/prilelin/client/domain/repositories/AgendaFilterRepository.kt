/*
 * Reads and stores the agenda filter. The getter and the emptiness check are asynchronous Singles,
 * while setAgendaFilter is a synchronous call with no result.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AgendaFilterEntity

import io.reactivex.Single

interface AgendaFilterRepository {
    fun getAgendaFilter(): Single<AgendaFilterEntity>
    fun isAgendaFilterEmpty(): Single<Boolean>
    fun setAgendaFilter(filter: AgendaFilterEntity)
}
