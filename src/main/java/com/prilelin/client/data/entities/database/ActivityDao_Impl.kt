/*
 * Implements ActivityDao on a RoomDatabase, storing each ActivityDBEntity as one row of the
 * activities table. Writes go through an insert adapter whose SQL and bind step map the entity's
 * fifteen properties onto fifteen numbered placeholders, turning nested objects and lists into
 * text with a shared Converters instance. Reads run SELECT * inside an RxJava Single, look up each
 * column by name, and rebuild entities with the same Converters, so both directions rely on the
 * converters reading back exactly the strings they wrote. insertAll blocks the calling thread
 * inside a write transaction, while getAllActivities runs its query only when the returned Single
 * is subscribed.
 */
package com.prilelin.client.data.entities.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.prilelin.client.data.Converters
import com.prilelin.client.domain.entities.ActivityDetailsEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

import io.reactivex.Single

import kotlin.reflect.KClass

/**
 * The constructor only stores the database and builds the insert adapter, so creating this class
 * touches no tables.
 */
class ActivityDao_Impl(
  __db: RoomDatabase,
) : ActivityDao {
  private val __db: RoomDatabase

  /**
   * One Converters instance serves both binding and reading, so an object is written and read back
   * with the same string mapping.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and reused by every insertAll call.
   */
  private val __insertAdapterOfActivityDBEntity: EntityInsertAdapter<ActivityDBEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfActivityDBEntity = object : EntityInsertAdapter<ActivityDBEntity>() {
      // OR REPLACE makes a row that clashes on a key replace the existing row instead of failing,
      // so inserting the same activities again updates them. The order of this column list fixes
      // the placeholder numbers used in bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `activities` (`activityId`,`name`,`description`,`created`,`owner`,`comments`,`activityType`,`assignedTo`,`isImportant`,`relatedContacts`,`relatedDeals`,`completedTime`,`scheduledTime`,`details`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and follow the column list in createQuery, so adding or
      // moving a column means changing both places together. Each nullable value is checked first
      // because a null must go through bindNull, not bindText.
      protected override fun bind(statement: SQLiteStatement, entity: ActivityDBEntity) {
        // activityId, name and created are bound directly with bindText, so they must be non-null
        // strings.
        statement.bindText(1, entity.activityId)
        statement.bindText(2, entity.name)
        val _tmpdescription: String? = entity.description
        if (_tmpdescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpdescription)
        }
        statement.bindText(4, entity.created)
        // owner and assignedTo both go through userToString. A null result stores NULL, but
        // getAllActivities later rejects a NULL owner with an error.
        val _tmp: String? = __converters.userToString(entity.owner)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
        val _tmp_1: String? = __converters.commentsToString(entity.comments)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_1)
        }
        val _tmp_2: String? = __converters.activityTypeToString(entity.activityType)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        val _tmp_3: UserEntity? = entity.assignedTo
        val _tmp_4: String? = __converters.userToString(_tmp_3)
        if (_tmp_4 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_4)
        }
        // SQLite has no boolean type, so isImportant is stored as 1 for true and 0 for false.
        val _tmp_5: Int = if (entity.isImportant) 1 else 0
        statement.bindLong(9, _tmp_5.toLong())
        val _tmp_6: String? = __converters.contactsToString(entity.relatedContacts)
        if (_tmp_6 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_6)
        }
        val _tmp_7: String? = __converters.dealsToString(entity.relatedDeals)
        if (_tmp_7 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_7)
        }
        val _tmpcompletedTime: String? = entity.completedTime
        if (_tmpcompletedTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpcompletedTime)
        }
        val _tmpscheduledTime: String? = entity.scheduledTime
        if (_tmpscheduledTime == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpscheduledTime)
        }
        // A null from activityDetailsToString stores NULL, which getAllActivities rejects when it
        // reads the row back, because details is required there.
        val _tmp_8: String? = __converters.activityDetailsToString(entity.details)
        if (_tmp_8 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_8)
        }
        val _tmp_9: String? = __converters.tagsToString(entity.tags)
        if (_tmp_9 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmp_9)
        }
      }
    }
  }

  /**
   * Runs on the calling thread as a writable transaction, so the whole list is committed together
   * or rolled back if any row throws. An empty list inserts nothing.
   */
  public override fun insertAll(activities: List<ActivityDBEntity>) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfActivityDBEntity.insert(_connection, activities)
    }
  }

  /**
   * Rows are read without a transaction. With no ORDER BY, the list follows whatever order SQLite
   * returns, and an empty table gives an empty list.
   */
  public override fun getAllActivities(): Single<List<ActivityDBEntity>> {
    val _sql: String = "SELECT * FROM activities"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are resolved by name once, before the loop. A missing column throws and fails
        // the Single instead of reading the wrong column.
        val _columnIndexOfActivityId: Int =
            getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "created")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfActivityType: Int =
            getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfAssignedTo: Int =
            getColumnIndexOrThrow(_stmt, "assignedTo")
        val _columnIndexOfIsImportant: Int =
            getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfRelatedContacts: Int =
            getColumnIndexOrThrow(_stmt, "relatedContacts")
        val _columnIndexOfRelatedDeals: Int =
            getColumnIndexOrThrow(_stmt, "relatedDeals")
        val _columnIndexOfCompletedTime: Int =
            getColumnIndexOrThrow(_stmt, "completedTime")
        val _columnIndexOfScheduledTime: Int =
            getColumnIndexOrThrow(_stmt, "scheduledTime")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<ActivityDBEntity> = mutableListOf<ActivityDBEntity>()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: ActivityDBEntity
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpdescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpdescription = null
          } else {
            _tmpdescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreated: String
          _tmpCreated = _stmt.getText(_columnIndexOfCreated)
          val _tmpOwner: UserEntity
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOwner)
          }
          val _tmp_1: UserEntity? = __converters.userFromString(_tmp)
          // owner is required. If the column is NULL or userFromString returns null for its text,
          // error() throws IllegalStateException, failing the Single and discarding every row read
          // so far.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.prilelin.client.domain.entities.UserEntity', but it was NULL.")
          } else {
            _tmpOwner = _tmp_1
          }
          val _tmpComments: List<CommentEntity>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfComments)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfComments)
          }
          // Unlike owner, the converter result is used as is even when the column is NULL, so
          // commentsFromString decides what a NULL column becomes.
          _tmpComments = __converters.commentsFromString(_tmp_2)
          val _tmpActivityType: ActivityTypeEntity
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfActivityType)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfActivityType)
          }
          val _tmp_4: ActivityTypeEntity? = __converters.activityTypeFromString(_tmp_3)
          // Same rule as owner: a NULL or unconvertible activityType aborts the whole read.
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'com.prilelin.client.domain.entities.ActivityTypeEntity', but it was NULL.")
          } else {
            _tmpActivityType = _tmp_4
          }
          val _tmpAssignedTo: UserEntity?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfAssignedTo)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfAssignedTo)
          }
          // assignedTo is optional, so a null from the converter is kept instead of raising an
          // error.
          _tmpAssignedTo = __converters.userFromString(_tmp_5)
          val _tmpIsImportant: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          // Any nonzero value counts as true: 1, 2 and -1 all give true, and only 0 gives false.
          _tmpIsImportant = _tmp_6 != 0
          val _tmpRelatedContacts: List<RelatedContactEntity>
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfRelatedContacts)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfRelatedContacts)
          }
          _tmpRelatedContacts = __converters.contactsFromString(_tmp_7)
          val _tmpRelatedDeals: List<DealEntity>
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfRelatedDeals)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfRelatedDeals)
          }
          _tmpRelatedDeals = __converters.dealsFromString(_tmp_8)
          val _tmpCompletedTime: String?
          if (_stmt.isNull(_columnIndexOfCompletedTime)) {
            _tmpCompletedTime = null
          } else {
            _tmpCompletedTime = _stmt.getText(_columnIndexOfCompletedTime)
          }
          val _tmpScheduledTime: String?
          if (_stmt.isNull(_columnIndexOfScheduledTime)) {
            _tmpScheduledTime = null
          } else {
            _tmpScheduledTime = _stmt.getText(_columnIndexOfScheduledTime)
          }
          val _tmpDetails: ActivityDetailsEntity
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfDetails)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfDetails)
          }
          val _tmp_10: ActivityDetailsEntity? = __converters.activityDetailsFromString(_tmp_9)
          // details is required as well. A null here stops the read with an IllegalStateException.
          if (_tmp_10 == null) {
            error("Expected NON-NULL 'com.prilelin.client.domain.entities.ActivityDetailsEntity', but it was NULL.")
          } else {
            _tmpDetails = _tmp_10
          }
          val _tmpTags: List<TagEntity>
          val _tmp_11: String?
          if (_stmt.isNull(_columnIndexOfTags)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfTags)
          }
          _tmpTags = __converters.tagsFromString(_tmp_11)
          // The values are passed by position, in the same order as the insert's column list.
          _item =
              ActivityDBEntity(_tmpActivityId,_tmpName,_tmpdescription,_tmpCreated,_tmpOwner,_tmpComments,_tmpActivityType,_tmpAssignedTo,_tmpIsImportant,_tmpRelatedContacts,_tmpRelatedDeals,_tmpCompletedTime,_tmpScheduledTime,_tmpDetails,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // required-field check throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because this class builds its own Converters rather than receiving
     * one.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
