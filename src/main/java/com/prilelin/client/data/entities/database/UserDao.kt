/*
 * Room access to the users table. Inserts replace rows with the same key, and the Observable reads
 * emit again whenever the table changes.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Observable

@Dao
interface UserDao {

    /**
     * A row with an existing userId is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: UserDBEntity)

    /**
     * Returns the row id of each inserted row, in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: List<UserDBEntity>): List<Long>

    @Query("SELECT * FROM users WHERE userId = ? LIMIT 1")
    fun getByUserId(userId: String): Observable<UserDBEntity>

    @Query("SELECT * FROM users")
    fun getAll(): Observable<List<UserDBEntity>>
}
