/*
 * Reads every stored activity row as a Single and writes rows in batches.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface ActivityDao {

    /**
     * The table name is the entity's tableName.
     */
    @Query("SELECT * FROM activities")
    fun getAllActivities(): Single<List<ActivityDBEntity>>

    /**
     * Rows with an existing activityId are overwritten, so repeated inserts don't duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(activities: List<ActivityDBEntity>)
}
