/*
 * Defines the Room database for five tables: users, agenda_filter, activities, deals_filter and
 * tasks_filter. When a connection opens, the open delegate creates the tables on a fresh file, or
 * checks an existing file's schema against column lists written out here, and then starts the
 * invalidation tracker. DAO implementations are built lazily, one per database instance, and each
 * receives this database. The table names appear in five places: create, drop, validation,
 * invalidation tracking and clearing. Adding, removing or renaming a table or column means
 * changing every one of those places, plus the schema version and hashes, together.
 */
package com.prilelin.client.data.datasources

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.prilelin.client.data.entities.database.ActivityDao
import com.prilelin.client.data.entities.database.ActivityDao_Impl
import com.prilelin.client.data.entities.database.AgendaFilterDao
import com.prilelin.client.data.entities.database.AgendaFilterDao_Impl
import com.prilelin.client.data.entities.database.DealsFilterDao
import com.prilelin.client.data.entities.database.DealsFilterDao_Impl
import com.prilelin.client.data.entities.database.TasksFilterDao
import com.prilelin.client.data.entities.database.TasksFilterDao_Impl
import com.prilelin.client.data.entities.database.UserDao
import com.prilelin.client.data.entities.database.UserDao_Impl

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS")
public class NimbleDatabase_Impl : NimbleDatabase() {
  /**
   * Each DAO field is a Kotlin lazy with the default synchronized mode, so the first accessor call
   * builds the implementation and every later call returns that same object.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _agendaFilterDao: Lazy<AgendaFilterDao> = lazy {
    AgendaFilterDao_Impl(this)
  }

  private val _activityDao: Lazy<ActivityDao> = lazy {
    ActivityDao_Impl(this)
  }

  private val _dealsFilterDao: Lazy<DealsFilterDao> = lazy {
    DealsFilterDao_Impl(this)
  }

  private val _tasksFilterDao: Lazy<TasksFilterDao> = lazy {
    TasksFilterDao_Impl(this)
  }

  /**
   * The delegate takes the schema version (15), an identity hash and a legacy hash. Room compares
   * the identity hash with the row stored in room_master_table to decide whether the file on disk
   * matches this schema, so the hash must change whenever any table definition below changes.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(15,
        "4f5d7dbedf01877477adf5a36d7f890f", "1891a7b9dbd39994e58a674f2a07d67f") {
      // Runs only for a database file that has no schema yet. IF NOT EXISTS lets each statement be
      // repeated without error. Kotlin Boolean fields appear as INTEGER NOT NULL columns, and
      // nullable fields leave out NOT NULL.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`userId` TEXT NOT NULL, `email` TEXT NOT NULL, `name` TEXT, `disabled` INTEGER NOT NULL, `companyId` TEXT, `companyName` TEXT, `firstName` TEXT, `lastName` TEXT, `accountType` TEXT NOT NULL, `lastActive` TEXT, `avatarUrl` TEXT, `isActive` INTEGER NOT NULL, `isPending` INTEGER NOT NULL, `isCompanyOwner` INTEGER NOT NULL, `underGdpr` INTEGER NOT NULL, `emailSignature` TEXT, PRIMARY KEY(`userId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `agenda_filter` (`id` TEXT NOT NULL, `showTasks` INTEGER NOT NULL, `showCalls` INTEGER NOT NULL, `showEvents` INTEGER NOT NULL, `showCustom` INTEGER NOT NULL, `customTypes` TEXT NOT NULL, `assignedTo` TEXT NOT NULL, `taggedWith` TEXT NOT NULL, `calendars` TEXT NOT NULL, `phoneCalendars` TEXT NOT NULL, `phoneAccounts` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activities` (`activityId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `created` TEXT NOT NULL, `owner` TEXT NOT NULL, `comments` TEXT NOT NULL, `activityType` TEXT NOT NULL, `assignedTo` TEXT, `isImportant` INTEGER NOT NULL, `relatedContacts` TEXT NOT NULL, `relatedDeals` TEXT NOT NULL, `completedTime` TEXT, `scheduledTime` TEXT, `details` TEXT NOT NULL, `tags` TEXT NOT NULL, PRIMARY KEY(`activityId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deals_filter` (`id` TEXT NOT NULL, `pipelineId` TEXT NOT NULL, `assignedTo` TEXT, `status` TEXT NOT NULL, `newPipelineSelected` INTEGER NOT NULL, `stuck` INTEGER NOT NULL, `sortType` TEXT NOT NULL, `tags` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks_filter` (`id` TEXT NOT NULL, `assignedTo` TEXT NOT NULL, `taggedWith` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The master table keeps the identity hash in a single row with id 42, and INSERT OR
        // REPLACE overwrites that row instead of adding a second one. The value written must equal
        // the identity hash passed to the delegate above.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f5d7dbedf01877477adf5a36d7f890f')")
      }

      // Drops the five entity tables but leaves room_master_table in place. Room calls this before
      // createAllTables when it falls back to destructive recreation, so this list must match the
      // tables created above.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `agenda_filter`")
        connection.execSQL("DROP TABLE IF EXISTS `activities`")
        connection.execSQL("DROP TABLE IF EXISTS `deals_filter`")
        connection.execSQL("DROP TABLE IF EXISTS `tasks_filter`")
      }

      // Left empty: no extra work runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on this connection, so writes to the tracked tables reach
      // observers of DAO queries.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before migrations run, so table changes made
      // during a migration do not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty: no step runs after migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: users, agenda_filter, activities, deals_filter, then
      // tasks_filter. For each one it builds the expected TableInfo, reads the live schema, and
      // returns a failure at the first table that differs, so tables later in the order are not
      // checked. The success result is returned only after all five match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type affinity, not-null flag, primary-key position (1
        // marks the first and only key column, 0 means not part of the key), default value (none
        // here), and a marker that the column comes from the entity definition. For example,
        // userId is TEXT NOT NULL and primary-key position 1, matching PRIMARY KEY(`userId`) in
        // createAllTables.
        _columnsUsers.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // name is nullable, so the not-null flag is false; this must agree with the missing NOT
        // NULL in the CREATE statement.
        _columnsUsers.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("disabled", TableInfo.Column("disabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("companyId", TableInfo.Column("companyId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("companyName", TableInfo.Column("companyName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("firstName", TableInfo.Column("firstName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("lastName", TableInfo.Column("lastName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("accountType", TableInfo.Column("accountType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("lastActive", TableInfo.Column("lastActive", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isPending", TableInfo.Column("isPending", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isCompanyOwner", TableInfo.Column("isCompanyOwner", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("underGdpr", TableInfo.Column("underGdpr", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("emailSignature", TableInfo.Column("emailSignature", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The empty sets state that this table is expected to have no foreign keys and no indices.
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers,
            _indicesUsers)
        // read looks up the table's actual columns, foreign keys and indices on this connection,
        // so the comparison below covers all three.
        val _existingUsers: TableInfo = read(connection, "users")
        // TableInfo equality compares the table name, columns, foreign keys and indices. A change
        // of type, nullability or primary-key position in any column counts as a mismatch.
        if (_infoUsers != _existingUsers) {
          // trimMargin strips everything up to and including each leading pipe. The message
          // therefore reads as the table name with its entity class in parentheses, then an
          // Expected line followed by the declared TableInfo, then a Found line followed by the
          // one read from disk.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |users(com.prilelin.client.data.entities.database.UserDBEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // Every agenda_filter column is NOT NULL, including the TEXT columns; only id is part of
        // the primary key.
        val _columnsAgendaFilter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAgendaFilter.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("showTasks", TableInfo.Column("showTasks", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("showCalls", TableInfo.Column("showCalls", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("showEvents", TableInfo.Column("showEvents", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("showCustom", TableInfo.Column("showCustom", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("customTypes", TableInfo.Column("customTypes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("assignedTo", TableInfo.Column("assignedTo", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("taggedWith", TableInfo.Column("taggedWith", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("calendars", TableInfo.Column("calendars", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("phoneCalendars", TableInfo.Column("phoneCalendars", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaFilter.put("phoneAccounts", TableInfo.Column("phoneAccounts", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAgendaFilter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAgendaFilter: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAgendaFilter: TableInfo = TableInfo("agenda_filter", _columnsAgendaFilter,
            _foreignKeysAgendaFilter, _indicesAgendaFilter)
        val _existingAgendaFilter: TableInfo = read(connection, "agenda_filter")
        if (_infoAgendaFilter != _existingAgendaFilter) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |agenda_filter(com.prilelin.client.data.entities.database.AgendaFilterDBEntity).
              | Expected:
              |""".trimMargin() + _infoAgendaFilter + """
              |
              | Found:
              |""".trimMargin() + _existingAgendaFilter)
        }
        // In activities, description, assignedTo, completedTime and scheduledTime are the nullable
        // columns. The not-null flags below must follow that exactly.
        val _columnsActivities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivities.put("activityId", TableInfo.Column("activityId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("created", TableInfo.Column("created", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("comments", TableInfo.Column("comments", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("activityType", TableInfo.Column("activityType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("assignedTo", TableInfo.Column("assignedTo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("isImportant", TableInfo.Column("isImportant", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("relatedContacts", TableInfo.Column("relatedContacts", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("relatedDeals", TableInfo.Column("relatedDeals", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("completedTime", TableInfo.Column("completedTime", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("scheduledTime", TableInfo.Column("scheduledTime", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("details", TableInfo.Column("details", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivities.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivities: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActivities: TableInfo = TableInfo("activities", _columnsActivities,
            _foreignKeysActivities, _indicesActivities)
        val _existingActivities: TableInfo = read(connection, "activities")
        if (_infoActivities != _existingActivities) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |activities(com.prilelin.client.data.entities.database.ActivityDBEntity).
              | Expected:
              |""".trimMargin() + _infoActivities + """
              |
              | Found:
              |""".trimMargin() + _existingActivities)
        }
        // In deals_filter, assignedTo is the only nullable column. Note that the same column name
        // is NOT NULL in agenda_filter and tasks_filter.
        val _columnsDealsFilter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDealsFilter.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("pipelineId", TableInfo.Column("pipelineId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("assignedTo", TableInfo.Column("assignedTo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("newPipelineSelected", TableInfo.Column("newPipelineSelected",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("stuck", TableInfo.Column("stuck", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("sortType", TableInfo.Column("sortType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDealsFilter.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDealsFilter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDealsFilter: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDealsFilter: TableInfo = TableInfo("deals_filter", _columnsDealsFilter,
            _foreignKeysDealsFilter, _indicesDealsFilter)
        val _existingDealsFilter: TableInfo = read(connection, "deals_filter")
        if (_infoDealsFilter != _existingDealsFilter) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |deals_filter(com.prilelin.client.data.entities.database.DealsFilterDBEntity).
              | Expected:
              |""".trimMargin() + _infoDealsFilter + """
              |
              | Found:
              |""".trimMargin() + _existingDealsFilter)
        }
        // tasks_filter is the smallest table: a TEXT primary key and two required TEXT columns.
        val _columnsTasksFilter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTasksFilter.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasksFilter.put("assignedTo", TableInfo.Column("assignedTo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasksFilter.put("taggedWith", TableInfo.Column("taggedWith", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasksFilter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasksFilter: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasksFilter: TableInfo = TableInfo("tasks_filter", _columnsTasksFilter,
            _foreignKeysTasksFilter, _indicesTasksFilter)
        val _existingTasksFilter: TableInfo = read(connection, "tasks_filter")
        if (_infoTasksFilter != _existingTasksFilter) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |tasks_filter(com.prilelin.client.data.entities.database.TasksFilterDBEntity).
              | Expected:
              |""".trimMargin() + _infoTasksFilter + """
              |
              | Found:
              |""".trimMargin() + _existingTasksFilter)
        }
        // Reached only when all five tables matched; the null message marks success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The empty maps mean there are no full-text-search shadow tables and no views to follow. The
   * listed names are the tables whose changes trigger re-running observed queries.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "agenda_filter",
        "activities", "deals_filter",
        "tasks_filter")
  }

  /**
   * Deletes all rows from the five tables but keeps the tables themselves. The false argument
   * states that the schema has no foreign keys, so no foreign-key handling is needed while
   * clearing.
   */
  public override fun clearAllTables() {
    super.performClear(false, "users", "agenda_filter", "activities", "deals_filter",
        "tasks_filter")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room uses this
   * map to check that every required converter was supplied to the database builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AgendaFilterDao::class, AgendaFilterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActivityDao::class, ActivityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DealsFilterDao::class, DealsFilterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TasksFilterDao::class, TasksFilterDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no automatic-migration spec classes are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so moving an older file to version 15 depends on migrations
   * or fallback settings given to the database builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * This and the other four accessors return the lazily built DAO held by this database instance.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun agendaFilterDao(): AgendaFilterDao = _agendaFilterDao.value

  public override fun activityDao(): ActivityDao = _activityDao.value

  public override fun dealsFilterDao(): DealsFilterDao = _dealsFilterDao.value

  public override fun tasksFilterDao(): TasksFilterDao = _tasksFilterDao.value
}
