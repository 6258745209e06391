/*
 * Declares the Room operations for stored task filters: a replacing insert and two RxJava Single
 * reads, one for a single row and one for all rows.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface TasksFilterDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(filter: TasksFilterDBEntity)

    @Query("SELECT * FROM tasks_filter LIMIT 1")
    fun getTasksFilter(): Single<TasksFilterDBEntity>

    @Query("SELECT * FROM tasks_filter")
    fun getTasksFilters(): Single<List<TasksFilterDBEntity>>
}
