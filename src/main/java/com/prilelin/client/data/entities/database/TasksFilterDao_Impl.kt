/*
 * Implements TasksFilterDao against a Room database, storing a TasksFilterDBEntity in three
 * columns. On insert a Converters instance turns the taggedWith list into text, and on each read
 * it rebuilds the list from that text, so both directions must agree on the format. Insert runs as
 * a blocking write transaction through a reusable insert adapter. The reads are RxJava Singles
 * that map rows by column name and close their statement in finally.
 */
package com.prilelin.client.data.entities.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.prilelin.client.data.Converters
import io.reactivex.Single
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "ReplaceJavaStaticMethodWithKotlinAnalog")
public class TasksFilterDao_Impl(
  __db: RoomDatabase,
) : TasksFilterDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTasksFilterDBEntity:
      EntityInsertAdapter<TasksFilterDBEntity>

  /**
   * One Converters instance is created per DAO and shared by the insert binding and both readers.
   */
  private val __converters: Converters = Converters()

  init {
    this.__db = __db
    this.__insertAdapterOfTasksFilterDBEntity = object :
        EntityInsertAdapter<TasksFilterDBEntity>() {
      // When the id matches an existing row, the old row is removed before the new one is written;
      // with the entity's default id this keeps a single stored filter.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tasks_filter` (`id`,`assignedTo`,`taggedWith`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TasksFilterDBEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.assignedTo)
        // namesToString may return null, in which case column 3 is bound as SQL NULL rather than
        // text.
        val _tmp: String? = __converters.namesToString(entity.taggedWith)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
      }
    }
  }

  public override fun insert(filter: TasksFilterDBEntity) {
    // Blocks the calling thread inside a writable transaction until the row is written.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfTasksFilterDBEntity.insert(_connection, filter)
    }
  }

  public override fun getTasksFilter(): Single<TasksFilterDBEntity> {
    val _sql: String = "SELECT * FROM tasks_filter LIMIT 1"
    // Runs read-only and outside a transaction. With no row the block yields null, and the Single
    // fails instead of emitting.
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfTaggedWith: Int = getColumnIndexOrThrow(_stmt, "taggedWith")
        val _result: TasksFilterDBEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAssignedTo: String
          _tmpAssignedTo = _stmt.getText(_columnIndexOfAssignedTo)
          // The raw column may be NULL. It is passed as-is to namesFromString, and the entity
          // receives that call's non-null List<String> result.
          val _tmpTaggedWith: String?
          if (_stmt.isNull(_columnIndexOfTaggedWith)) {
            _tmpTaggedWith = null
          } else {
            _tmpTaggedWith = _stmt.getText(_columnIndexOfTaggedWith)
          }
          val _tmpTaggedWith_1: List<String>
          _tmpTaggedWith_1 = __converters.namesFromString(_tmpTaggedWith)
          _result = TasksFilterDBEntity(_tmpId,_tmpAssignedTo,_tmpTaggedWith_1)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getTasksFilters(): Single<List<TasksFilterDBEntity>> {
    val _sql: String = "SELECT * FROM tasks_filter"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfTaggedWith: Int = getColumnIndexOrThrow(_stmt, "taggedWith")
        val _result: MutableList<TasksFilterDBEntity> = mutableListOf()
        // Collects every row; an empty table yields an empty list, not an error.
        while (_stmt.step()) {
          val _item: TasksFilterDBEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAssignedTo: String
          _tmpAssignedTo = _stmt.getText(_columnIndexOfAssignedTo)
          val _tmpTaggedWith: String?
          if (_stmt.isNull(_columnIndexOfTaggedWith)) {
            _tmpTaggedWith = null
          } else {
            _tmpTaggedWith = _stmt.getText(_columnIndexOfTaggedWith)
          }
          val _tmpTaggedWith_1: List<String>
          _tmpTaggedWith_1 = __converters.namesFromString(_tmpTaggedWith)
          _item = TasksFilterDBEntity(_tmpId,_tmpAssignedTo,_tmpTaggedWith_1)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
