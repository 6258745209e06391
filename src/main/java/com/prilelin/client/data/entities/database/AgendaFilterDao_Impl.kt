/*
 * Reads and writes agenda filter rows in the agenda_filter table of a RoomDatabase. The init block
 * builds an insert adapter that writes one row with INSERT OR REPLACE, storing each boolean as 1
 * or 0 and each list as text through a shared Converters instance; insert runs that adapter as a
 * blocking write. Both queries prepare a SELECT, resolve every column index by name, then rebuild
 * entities by reversing the same conversions inside an RxJava Single, so the read happens only
 * when the Single is subscribed. Each statement is closed in a finally block whether mapping
 * succeeds or throws.
 */
package com.prilelin.client.data.entities.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom.Companion.createSingle
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.prilelin.client.data.Converters

import io.reactivex.Single

import kotlin.reflect.KClass

@Suppress("ClassName", "UNCHECKED_CAST", "LocalVariableName")
public class AgendaFilterDao_Impl(
  __db: RoomDatabase,
) : AgendaFilterDao {
  /**
   * Database every call goes through; assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance serves both writing and reading, so the text that namesToString and
   * idsToString produce is what namesFromString and idsFromString must parse back.
   */
  private val __converters: Converters

  /**
   * Built once in init and reused by every insert call, so the INSERT text is not rebuilt per
   * call.
   */
  private val __insertAdapterOfAgendaFilterDBEntity: EntityInsertAdapter<AgendaFilterDBEntity>

  init {
    this.__db = __db
    this.__converters = Converters()
    this.__insertAdapterOfAgendaFilterDBEntity = object : EntityInsertAdapter<AgendaFilterDBEntity>() {
      // With OR REPLACE, inserting an entity whose id already exists overwrites that row instead
      // of failing on the primary key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `agenda_filter` (`id`,`showTasks`,`showCalls`,`showEvents`,`showCustom`,`customTypes`,`assignedTo`,`taggedWith`,`calendars`,`phoneCalendars`,`phoneAccounts`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indices 1 to 11 follow the column order in the INSERT text; reordering one side
      // without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AgendaFilterDBEntity) {
        statement.bindText(1, entity.id)
        // SQLite has no boolean type, so true is bound as 1 and false as 0; the readers turn any
        // nonzero value back into true.
        val _tmp: Int = if (entity.showTasks) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.showCalls) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.showEvents) 1 else 0
        statement.bindLong(4, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.showCustom) 1 else 0
        statement.bindLong(5, _tmp_3.toLong())
        // A null converter result is bound as SQL NULL rather than text, and the readers pass that
        // NULL back to namesFromString as null.
        val _tmp_4: String? = __converters.namesToString(entity.customTypes)
        if (_tmp_4 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_4)
        }
        val _tmp_5: String? = __converters.namesToString(entity.assignedTo)
        if (_tmp_5 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_5)
        }
        val _tmp_6: String? = __converters.namesToString(entity.taggedWith)
        if (_tmp_6 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_6)
        }
        val _tmp_7: String? = __converters.namesToString(entity.calendars)
        if (_tmp_7 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_7)
        }
        // phoneCalendars holds List<Long>, so it alone goes through idsToString; the other list
        // columns use namesToString.
        val _tmp_8: String? = __converters.idsToString(entity.phoneCalendars)
        if (_tmp_8 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_8)
        }
        val _tmp_9: String? = __converters.namesToString(entity.phoneAccounts)
        if (_tmp_9 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_9)
        }
      }
    }
  }

  /**
   * Blocks the caller until the write finishes; the flags mark the work as not read-only and run
   * it inside a transaction.
   */
  public override fun insert(filter: AgendaFilterDBEntity): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAgendaFilterDBEntity.insert(_connection, filter)
    }
  }

  /**
   * LIMIT 1 reads at most one row; when the table is empty the result is null, and Room's
   * createSingle then signals an error (EmptyResultSetException) instead of emitting a value.
   */
  public override fun getAgendaFilter(): Single<AgendaFilterDBEntity> {
    val _sql: String = "SELECT * FROM agenda_filter LIMIT 1"
    // The flags mark this as a read-only query with no transaction; the block runs on
    // subscription, not when this method returns.
    return createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow throws if a column is absent from the result, so a schema mismatch
        // fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShowTasks: Int = getColumnIndexOrThrow(_stmt, "showTasks")
        val _columnIndexOfShowCalls: Int = getColumnIndexOrThrow(_stmt, "showCalls")
        val _columnIndexOfShowEvents: Int = getColumnIndexOrThrow(_stmt, "showEvents")
        val _columnIndexOfShowCustom: Int = getColumnIndexOrThrow(_stmt, "showCustom")
        val _columnIndexOfCustomTypes: Int = getColumnIndexOrThrow(_stmt, "customTypes")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfTaggedWith: Int = getColumnIndexOrThrow(_stmt, "taggedWith")
        val _columnIndexOfCalendars: Int = getColumnIndexOrThrow(_stmt, "calendars")
        val _columnIndexOfPhoneCalendars: Int = getColumnIndexOrThrow(_stmt, "phoneCalendars")
        val _columnIndexOfPhoneAccounts: Int = getColumnIndexOrThrow(_stmt, "phoneAccounts")
        val _result: AgendaFilterDBEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // The id column is read with getText and no null check because the entity's id is a
          // non-null String.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShowTasks: Boolean
          val _tmp: Int
          // The stored integer becomes a Boolean by comparing with zero: 1 gives true, 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfShowTasks).toInt()
          _tmpShowTasks = _tmp != 0
          val _tmpShowCalls: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowCalls).toInt()
          _tmpShowCalls = _tmp_1 != 0
          val _tmpShowEvents: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfShowEvents).toInt()
          _tmpShowEvents = _tmp_2 != 0
          val _tmpShowCustom: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowCustom).toInt()
          _tmpShowCustom = _tmp_3 != 0
          val _tmpCustomTypes: List<String>
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCustomTypes)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCustomTypes)
          }
          _tmpCustomTypes = __converters.namesFromString(_tmp_4)
          val _tmpAssignedTo: List<String>
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfAssignedTo)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfAssignedTo)
          }
          _tmpAssignedTo = __converters.namesFromString(_tmp_5)
          val _tmpTaggedWith: List<String>
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfTaggedWith)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfTaggedWith)
          }
          _tmpTaggedWith = __converters.namesFromString(_tmp_6)
          val _tmpCalendars: List<String>
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfCalendars)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfCalendars)
          }
          _tmpCalendars = __converters.namesFromString(_tmp_7)
          val _tmpPhoneCalendars: List<Long>
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfPhoneCalendars)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfPhoneCalendars)
          }
          // phoneCalendars is parsed with idsFromString into List<Long>, mirroring the idsToString
          // used when binding.
          _tmpPhoneCalendars = __converters.idsFromString(_tmp_8)
          val _tmpPhoneAccounts: List<String>
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfPhoneAccounts)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfPhoneAccounts)
          }
          _tmpPhoneAccounts = __converters.namesFromString(_tmp_9)
          // Arguments are positional and must stay in AgendaFilterDBEntity's constructor order;
          // swapping two same-typed ones would compile but mix fields.
          _result = AgendaFilterDBEntity(_tmpId,_tmpShowTasks,_tmpShowCalls,_tmpShowEvents,_tmpShowCustom,_tmpCustomTypes,_tmpAssignedTo,_tmpTaggedWith,_tmpCalendars,_tmpPhoneCalendars,_tmpPhoneAccounts)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row; with an empty table the Single emits an empty list instead of failing as
   * getAgendaFilter does.
   */
  public override fun getAgendaFilters(): Single<List<AgendaFilterDBEntity>> {
    val _sql: String = "SELECT * FROM agenda_filter"
    // Same read-only, non-transactional flags as getAgendaFilter, with the query deferred until
    // subscription.
    return createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShowTasks: Int = getColumnIndexOrThrow(_stmt, "showTasks")
        val _columnIndexOfShowCalls: Int = getColumnIndexOrThrow(_stmt, "showCalls")
        val _columnIndexOfShowEvents: Int = getColumnIndexOrThrow(_stmt, "showEvents")
        val _columnIndexOfShowCustom: Int = getColumnIndexOrThrow(_stmt, "showCustom")
        val _columnIndexOfCustomTypes: Int = getColumnIndexOrThrow(_stmt, "customTypes")
        val _columnIndexOfAssignedTo: Int = getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfTaggedWith: Int = getColumnIndexOrThrow(_stmt, "taggedWith")
        val _columnIndexOfCalendars: Int = getColumnIndexOrThrow(_stmt, "calendars")
        val _columnIndexOfPhoneCalendars: Int = getColumnIndexOrThrow(_stmt, "phoneCalendars")
        val _columnIndexOfPhoneAccounts: Int = getColumnIndexOrThrow(_stmt, "phoneAccounts")
        val _result: MutableList<AgendaFilterDBEntity> = mutableListOf()
        // Each step() yields one row, mapped with the same conversions as getAgendaFilter, until
        // step() returns false.
        while (_stmt.step()) {
          val _item: AgendaFilterDBEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShowTasks: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowTasks).toInt()
          _tmpShowTasks = _tmp != 0
          val _tmpShowCalls: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowCalls).toInt()
          _tmpShowCalls = _tmp_1 != 0
          val _tmpShowEvents: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfShowEvents).toInt()
          _tmpShowEvents = _tmp_2 != 0
          val _tmpShowCustom: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfShowCustom).toInt()
          _tmpShowCustom = _tmp_3 != 0
          val _tmpCustomTypes: List<String>
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCustomTypes)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCustomTypes)
          }
          _tmpCustomTypes = __converters.namesFromString(_tmp_4)
          val _tmpAssignedTo: List<String>
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfAssignedTo)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfAssignedTo)
          }
          _tmpAssignedTo = __converters.namesFromString(_tmp_5)
          val _tmpTaggedWith: List<String>
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfTaggedWith)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfTaggedWith)
          }
          _tmpTaggedWith = __converters.namesFromString(_tmp_6)
          val _tmpCalendars: List<String>
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfCalendars)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfCalendars)
          }
          _tmpCalendars = __converters.namesFromString(_tmp_7)
          val _tmpPhoneCalendars: List<Long>
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfPhoneCalendars)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfPhoneCalendars)
          }
          _tmpPhoneCalendars = __converters.idsFromString(_tmp_8)
          val _tmpPhoneAccounts: List<String>
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfPhoneAccounts)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfPhoneAccounts)
          }
          _tmpPhoneAccounts = __converters.namesFromString(_tmp_9)
          // Positional arguments follow AgendaFilterDBEntity's constructor order, as in
          // getAgendaFilter.
          _item = AgendaFilterDBEntity(_tmpId,_tmpShowTasks,_tmpShowCalls,_tmpShowEvents,_tmpShowCustom,_tmpCustomTypes,_tmpAssignedTo,_tmpTaggedWith,_tmpCalendars,_tmpPhoneCalendars,_tmpPhoneAccounts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because this class constructs its own Converters
   * in init.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
