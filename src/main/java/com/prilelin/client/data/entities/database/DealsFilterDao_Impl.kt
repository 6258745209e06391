/*
 * Persists and reads deal filters in the deals_filter table of a Room database. The constructor
 * builds one insert adapter that binds an entity's eight properties to positional parameters, and
 * insert runs it in a blocking write transaction. The two query methods return RxJava Singles.
 * Their blocks prepare a statement, resolve column positions by name, map rows back into
 * DealsFilterDBEntity and close the statement in finally. Booleans are stored as 0/1 integers, and
 * assignedTo is the only column bound or read as possibly SQL NULL.
 */
package com.prilelin.client.data.entities.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import io.reactivex.Single
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "ReplaceJavaStaticMethodWithKotlinAnalog")
/**
 * Takes the RoomDatabase that both the insert path and the Single queries run against; all state
 * is assigned once in init.
 */
public class DealsFilterDao_Impl(
  __db: RoomDatabase,
) : DealsFilterDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insert; it holds the SQL text and the parameter binding for a
   * DealsFilterDBEntity.
   */
  private val __insertAdapterOfDealsFilterDBEntity:
      EntityInsertAdapter<DealsFilterDBEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDealsFilterDBEntity = object : EntityInsertAdapter<DealsFilterDBEntity>()
        {
      // INSERT OR REPLACE means a second insert with an existing id deletes the old row and writes
      // the new one, so saving a filter with the same id overwrites it instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `deals_filter` (`id`,`pipelineId`,`assignedTo`,`status`,`newPipelineSelected`,`stuck`,`sortType`,`tags`) VALUES (?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column order in createQuery; reordering
      // either side without the other shifts values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DealsFilterDBEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.pipelineId)
        val _tmpAssignedTo: String? = entity.assignedTo
        if (_tmpAssignedTo == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAssignedTo)
        }
        statement.bindText(4, entity.status)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // turn any nonzero value, for example 5, back into true.
        val _tmp: Int = if (entity.newPipelineSelected) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.stuck) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindText(7, entity.sortType)
        statement.bindText(8, entity.tags)
      }
    }
  }

  /**
   * Runs synchronously on the calling thread as a writable transaction (read-only false,
   * transaction true), so it returns only after the row is written.
   */
  public override fun insert(filter: DealsFilterDBEntity) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfDealsFilterDBEntity.insert(_connection, filter)
    }
  }

  /**
   * The query has no ORDER BY, so when several rows exist the one returned is whichever SQLite
   * reads first. When the table is empty the block yields null, which the Single reports as an
   * error instead of emitting a value.
   */
  public override fun getDealsFilter(): Single<DealsFilterDBEntity> {
    val _sql: String = "SELECT * FROM deals_filter LIMIT 1"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because SELECT * does not fix column order; a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPipelineId: Int = getColumnIndexOrThrow(_stmt, "pipelineId")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNewPipelineSelected: Int = getColumnIndexOrThrow(_stmt,
            "newPipelineSelected")
        val _columnIndexOfStuck: Int = getColumnIndexOrThrow(_stmt, "stuck")
        val _columnIndexOfSortType: Int = getColumnIndexOrThrow(_stmt, "sortType")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: DealsFilterDBEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPipelineId: String
          _tmpPipelineId = _stmt.getText(_columnIndexOfPipelineId)
          val _tmpAssignedTo: String?
          if (_stmt.isNull(_columnIndexOfAssignedTo)) {
            _tmpAssignedTo = null
          } else {
            _tmpAssignedTo = _stmt.getText(_columnIndexOfAssignedTo)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNewPipelineSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNewPipelineSelected).toInt()
          _tmpNewPipelineSelected = _tmp != 0
          val _tmpStuck: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStuck).toInt()
          _tmpStuck = _tmp_1 != 0
          val _tmpSortType: String
          _tmpSortType = _stmt.getText(_columnIndexOfSortType)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _result = DealsFilterDBEntity(_tmpId,_tmpPipelineId,_tmpAssignedTo,_tmpStatus,_tmpNewPipelineSelected,_tmpStuck,_tmpSortType,_tmpTags)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in finally so the prepared statement is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row into a new list; an empty table gives an empty list rather than the error
   * getDealsFilter produces.
   */
  public override fun getDealsFilters(): Single<List<DealsFilterDBEntity>> {
    val _sql: String = "SELECT * FROM deals_filter"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPipelineId: Int = getColumnIndexOrThrow(_stmt, "pipelineId")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNewPipelineSelected: Int = getColumnIndexOrThrow(_stmt,
            "newPipelineSelected")
        val _columnIndexOfStuck: Int = getColumnIndexOrThrow(_stmt, "stuck")
        val _columnIndexOfSortType: Int = getColumnIndexOrThrow(_stmt, "sortType")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<DealsFilterDBEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DealsFilterDBEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPipelineId: String
          _tmpPipelineId = _stmt.getText(_columnIndexOfPipelineId)
          val _tmpAssignedTo: String?
          if (_stmt.isNull(_columnIndexOfAssignedTo)) {
            _tmpAssignedTo = null
          } else {
            _tmpAssignedTo = _stmt.getText(_columnIndexOfAssignedTo)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNewPipelineSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNewPipelineSelected).toInt()
          _tmpNewPipelineSelected = _tmp != 0
          val _tmpStuck: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStuck).toInt()
          _tmpStuck = _tmp_1 != 0
          val _tmpSortType: String
          _tmpSortType = _stmt.getText(_columnIndexOfSortType)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item =
              DealsFilterDBEntity(_tmpId,_tmpPipelineId,_tmpAssignedTo,_tmpStatus,_tmpNewPipelineSelected,_tmpStuck,_tmpSortType,_tmpTags)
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
