/*
 * Declares the Room queries for reading and writing the agenda filter row.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface AgendaFilterDao {

    @Query("Select * FROM agenda_filter")
    fun getAgendaFilters(): Single<List<AgendaFilterDBEntity>>

    /**
     * Matches the default id of AgendaFilterDBEntity. If no filter has been saved yet, the Single
     * fails with EmptyResultSetException.
     */
    @Query("Select * FROM agenda_filter WHERE id = 'id_agenda_filter'")
    fun getAgendaFilter(): Single<AgendaFilterDBEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(filter: AgendaFilterDBEntity)

}
