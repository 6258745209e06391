/*
 * Declares the Room database as an abstract class whose implementation Room generates; each
 * abstract method returns one of the DAOs through which callers read and write stored data.
 */
package com.prilelin.client.data.datasources

import androidx.room.RoomDatabase
import com.prilelin.client.data.entities.database.ActivityDao
import com.prilelin.client.data.entities.database.AgendaFilterDao
import com.prilelin.client.data.entities.database.DealsFilterDao
import com.prilelin.client.data.entities.database.TasksFilterDao
import com.prilelin.client.data.entities.database.UserDao

abstract class NimbleDatabase: RoomDatabase() {

    abstract fun userDao(): UserDao

    abstract fun activityDao(): ActivityDao

    abstract fun agendaFilterDao(): AgendaFilterDao

    abstract fun tasksFilterDao(): TasksFilterDao

    abstract fun dealsFilterDao(): DealsFilterDao
}
