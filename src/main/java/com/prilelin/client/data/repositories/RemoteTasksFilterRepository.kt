/*
 * Stores and reads the tasks filter through the local database DAO, converting between the
 * database entity and the domain filter.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.entities.database.TasksFilterDBEntity
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.repositories.TasksFilterRepository

import io.reactivex.schedulers.Schedulers

class RemoteTasksFilterRepository(
  private val database: NimbleDatabase
): TasksFilterRepository {

  /**
   * Runs the insert synchronously on the caller's thread, unlike the reads below, which subscribe
   * on the io scheduler.
   */
  override fun updateTasksFilter(filter: TasksFilterEntity) {
    database.tasksFilterDao().insert(TasksFilterDBEntity(filter))
  }

  override fun getTasksFilter() =
      database.tasksFilterDao().getTasksFilter().map { it.entity }
          .subscribeOn(Schedulers.io())

  /**
   * Emits true when the DAO returns no stored filters at all.
   */
  override fun isTasksFilterEmpty() =
      database.tasksFilterDao().getTasksFilters().map { it.isEmpty() }
          .subscribeOn(Schedulers.io())
}
