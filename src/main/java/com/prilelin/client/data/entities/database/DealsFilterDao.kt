/*
 * Declares deals_filter queries returning RxJava Singles and an insert that replaces a row with
 * the same id.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface DealsFilterDao {
    @Query("SELECT * FROM deals_filter")
    fun getDealsFilters(): Single<List<DealsFilterDBEntity>>

    /**
     * Reads at most one row; an empty table makes the Single fail rather than emit.
     */
    @Query("SELECT * FROM deals_filter LIMIT 1")
    fun getDealsFilter(): Single<DealsFilterDBEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(filter: DealsFilterDBEntity)
}
