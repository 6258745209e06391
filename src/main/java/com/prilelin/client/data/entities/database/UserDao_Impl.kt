/*
 * Maps UserDBEntity objects to and from the users table of a Room database. Writes go through one
 * insert adapter, built in init, which binds the sixteen entity fields to an INSERT OR REPLACE
 * statement and runs in a blocking write transaction. Reads run SELECT statements inside RxRoom
 * observables that re-run when the users table changes, find column indexes by name and rebuild
 * each entity field by field. Booleans are stored as 1 or 0 and nullable strings as SQL NULL, and
 * both read paths decode them the same way the bind step encodes them. The database and the
 * adapter are the only shared state, and both are fixed at construction.
 */
package com.prilelin.client.data.entities.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import io.reactivex.Observable
import kotlin.reflect.KClass

/**
 * These suppressions only silence warnings about the underscore-prefixed names and unchecked casts
 * in this class; they do not change behaviour.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "FunctionName", "LocalVariableName",
    "SameParameterValue"
)
/**
 * Implements UserDao over the given RoomDatabase. Every write and every observed query in this
 * class runs against that one database instance.
 */
class UserDao_Impl(
    __db: RoomDatabase,
) : UserDao {
    /**
     * The database that insert, insertAll and both observable queries use. It is assigned once in
     * init and never replaced.
     */
    private val __db: RoomDatabase

    /**
     * A single insert adapter shared by insert and insertAll, so the SQL text and the binding
     * logic are defined in only one place.
     */
    private val __insertAdapterOfUserDBEntity: EntityInsertAdapter<UserDBEntity>
    /**
     * Assigns the database before it builds the adapter. Neither value depends on the other, but
     * both must be set before any DAO method runs.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfUserDBEntity = object : EntityInsertAdapter<UserDBEntity>() {
            // INSERT OR REPLACE means that a new row which conflicts with an existing row on a
            // unique or primary key deletes the old row and takes its place, instead of failing.
            // The sixteen placeholders map in order to the sixteen columns listed, and bind fills
            // them in that order.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `users` (`userId`,`email`,`name`,`disabled`,`companyId`,`companyName`,`firstName`,`lastName`,`accountType`,`lastActive`,`avatarUrl`,`isActive`,`isPending`,`isCompanyOwner`,`underGdpr`,`emailSignature`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds one entity to the prepared insert. Placeholder indexes are 1-based and must
            // match the column order in createQuery. If a column is added there, it needs a
            // matching bind here at the same index.
            protected override fun bind(statement: SQLiteStatement, entity: UserDBEntity) {
                // userId and email are non-null Strings, so they are bound directly with no null
                // branch.
                statement.bindText(1, entity.userId)
                statement.bindText(2, entity.email)
                // Each nullable text field is copied to a local so that the null check and the
                // bind use the same value. A null value becomes SQL NULL, not an empty string.
                val _tmpName: String? = entity.name
                if (_tmpName == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpName)
                }
                // Booleans are stored as integers: true is bound as 1 and false as 0. The read
                // paths treat any non-zero value as true.
                val _tmp: Int = if (entity.disabled) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                val _tmpCompanyId: String? = entity.companyId
                if (_tmpCompanyId == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpCompanyId)
                }
                val _tmpCompanyName: String? = entity.companyName
                if (_tmpCompanyName == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpCompanyName)
                }
                val _tmpFirstName: String? = entity.firstName
                if (_tmpFirstName == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpFirstName)
                }
                val _tmpLastName: String? = entity.lastName
                if (_tmpLastName == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpLastName)
                }
                // accountType is non-null and is bound as text without a null check, like userId
                // and email.
                statement.bindText(9, entity.accountType)
                val _tmpLastActive: String? = entity.lastActive
                if (_tmpLastActive == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpLastActive)
                }
                val _tmpAvatarUrl: String? = entity.avatarUrl
                if (_tmpAvatarUrl == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpAvatarUrl)
                }
                // The four flags isActive, isPending, isCompanyOwner and underGdpr use the same
                // 1/0 encoding as disabled, at positions 12 to 15.
                val _tmp_1: Int = if (entity.isActive) 1 else 0
                statement.bindLong(12, _tmp_1.toLong())
                val _tmp_2: Int = if (entity.isPending) 1 else 0
                statement.bindLong(13, _tmp_2.toLong())
                val _tmp_3: Int = if (entity.isCompanyOwner) 1 else 0
                statement.bindLong(14, _tmp_3.toLong())
                val _tmp_4: Int = if (entity.underGdpr) 1 else 0
                statement.bindLong(15, _tmp_4.toLong())
                val _tmpEmailSignature: String? = entity.emailSignature
                if (_tmpEmailSignature == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpEmailSignature)
                }
            }
        }
    }

    /**
     * Writes one user and blocks the calling thread until it finishes. performBlocking is called
     * with isReadOnly false and inTransaction true, so the insert runs in a write transaction on a
     * connection that Room provides.
     */
    public override fun insert(user: UserDBEntity) {
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfUserDBEntity.insert(_connection, user)
        }
    }

    /**
     * Inserts all users in one blocking write transaction and returns one row id for each input,
     * in the same order. For example, a list of three users yields three ids. An empty list
     * inserts nothing and yields an empty list.
     */
    public override fun insertAll(users: List<UserDBEntity>): List<Long> {
        return performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfUserDBEntity.insertAndReturnIdsList(_connection, users)
        }
    }

    /**
     * Returns an Observable that runs the query when it is subscribed and runs it again whenever
     * Room reports the users table as changed. This includes changes made by insert and insertAll.
     */
    public override fun getByUserId(userId: String): Observable<UserDBEntity> {
        // LIMIT 1 makes the statement return at most one row, so a single step() is enough to read
        // it.
        val _sql: String = "SELECT * FROM users WHERE userId = ? LIMIT 1"
        // The inTransaction argument is false, so the read is not wrapped in a transaction. The
        // "users" array names the table whose invalidation triggers a new run of the query.
        return RxRoom.createObservable(__db, false, arrayOf("users")) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // There is only one placeholder, so the id is bound at index 1.
                _stmt.bindText(_argIndex, userId)
                // Column indexes are found by name, not by position. The mapping keeps working if
                // the table's column order differs from the entity's field order. A missing column
                // makes getColumnIndexOrThrow throw before any row is read.
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDisabled: Int = getColumnIndexOrThrow(_stmt,
                    "disabled")
                val _columnIndexOfCompanyId: Int = getColumnIndexOrThrow(_stmt,
                    "companyId")
                val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt,
                    "companyName")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt,
                    "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt,
                    "lastName")
                val _columnIndexOfAccountType: Int = getColumnIndexOrThrow(_stmt,
                    "accountType")
                val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt,
                    "lastActive")
                val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt,
                    "avatarUrl")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt,
                    "isActive")
                val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt,
                    "isPending")
                val _columnIndexOfIsCompanyOwner: Int = getColumnIndexOrThrow(_stmt,
                    "isCompanyOwner")
                val _columnIndexOfUnderGdpr: Int = getColumnIndexOrThrow(_stmt,
                    "underGdpr")
                val _columnIndexOfEmailSignature: Int = getColumnIndexOrThrow(_stmt,
                    "emailSignature")
                val _result: UserDBEntity
                // step() returns true only if a row matched. It is called once because LIMIT 1
                // allows at most one row.
                if (_stmt.step()) {
                    val _tmpUserId: String
                    // userId, email and accountType are read with getText and no isNull check,
                    // because the entity declares them as non-null Strings.
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpEmail: String
                    _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    val _tmpName: String?
                    if (_stmt.isNull(_columnIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _stmt.getText(_columnIndexOfName)
                    }
                    val _tmpDisabled: Boolean
                    val _tmp: Int
                    // The stored integer is narrowed to Int and then compared with zero. For
                    // example, 1 becomes true, 0 becomes false, and any other non-zero value such
                    // as 2 also becomes true.
                    _tmp = _stmt.getLong(_columnIndexOfDisabled).toInt()
                    _tmpDisabled = _tmp != 0
                    val _tmpCompanyId: String?
                    if (_stmt.isNull(_columnIndexOfCompanyId)) {
                        _tmpCompanyId = null
                    } else {
                        _tmpCompanyId = _stmt.getText(_columnIndexOfCompanyId)
                    }
                    val _tmpCompanyName: String?
                    if (_stmt.isNull(_columnIndexOfCompanyName)) {
                        _tmpCompanyName = null
                    } else {
                        _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
                    }
                    val _tmpFirstName: String?
                    if (_stmt.isNull(_columnIndexOfFirstName)) {
                        _tmpFirstName = null
                    } else {
                        _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
                    }
                    val _tmpLastName: String?
                    if (_stmt.isNull(_columnIndexOfLastName)) {
                        _tmpLastName = null
                    } else {
                        _tmpLastName = _stmt.getText(_columnIndexOfLastName)
                    }
                    val _tmpAccountType: String
                    _tmpAccountType = _stmt.getText(_columnIndexOfAccountType)
                    val _tmpLastActive: String?
                    if (_stmt.isNull(_columnIndexOfLastActive)) {
                        _tmpLastActive = null
                    } else {
                        _tmpLastActive = _stmt.getText(_columnIndexOfLastActive)
                    }
                    val _tmpAvatarUrl: String?
                    if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
                        _tmpAvatarUrl = null
                    } else {
                        _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
                    }
                    val _tmpIsActive: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_1 != 0
                    val _tmpIsPending: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsPending).toInt()
                    _tmpIsPending = _tmp_2 != 0
                    val _tmpIsCompanyOwner: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsCompanyOwner).toInt()
                    _tmpIsCompanyOwner = _tmp_3 != 0
                    val _tmpUnderGdpr: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfUnderGdpr).toInt()
                    _tmpUnderGdpr = _tmp_4 != 0
                    val _tmpEmailSignature: String?
                    if (_stmt.isNull(_columnIndexOfEmailSignature)) {
                        _tmpEmailSignature = null
                    } else {
                        _tmpEmailSignature = _stmt.getText(_columnIndexOfEmailSignature)
                    }
                    // Named arguments build the entity, so each decoded value goes to its field no
                    // matter what order the constructor declares them in.
                    _result = UserDBEntity(
                        userId = _tmpUserId,
                        email = _tmpEmail,
                        name = _tmpName,
                        disabled = _tmpDisabled,
                        companyId = _tmpCompanyId,
                        companyName = _tmpCompanyName,
                        firstName = _tmpFirstName,
                        lastName = _tmpLastName,
                        accountType = _tmpAccountType,
                        lastActive = _tmpLastActive,
                        avatarUrl = _tmpAvatarUrl,
                        isActive = _tmpIsActive,
                        isPending = _tmpIsPending,
                        isCompanyOwner = _tmpIsCompanyOwner,
                        underGdpr = _tmpUnderGdpr,
                        emailSignature = _tmpEmailSignature,
                    )
                } else {
                    // If no user has the requested id, this throws IllegalStateException inside
                    // the query block instead of emitting a value. Callers cannot receive a null
                    // entity from this method.
                    error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.prilelin.client.`data`.entities.database.UserDBEntity>.")
                }
                // The use block returns _result and then closes the prepared statement, even when
                // an exception is thrown above.
                _result
            }
        }
    }

    /**
     * Observes every row in users, emitting the whole list each time the query runs. Like
     * getByUserId, it runs again whenever the users table is invalidated.
     */
    public override fun getAll(): Observable<List<UserDBEntity>> {
        // The query has no ORDER BY, so SQLite does not guarantee any particular order for the
        // rows, and callers should not rely on one.
        val _sql: String = "SELECT * FROM users"
        // As in getByUserId, the read is not wrapped in a transaction, and it is linked to the
        // users table for change tracking.
        return RxRoom.createObservable(__db, false, arrayOf("users")) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfDisabled: Int = getColumnIndexOrThrow(_stmt,
                    "disabled")
                val _columnIndexOfCompanyId: Int = getColumnIndexOrThrow(_stmt,
                    "companyId")
                val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt,
                    "companyName")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt,
                    "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfAccountType: Int = getColumnIndexOrThrow(_stmt,
                    "accountType")
                val _columnIndexOfLastActive: Int = getColumnIndexOrThrow(_stmt,
                    "lastActive")
                val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt,
                    "avatarUrl")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt,
                    "isActive")
                val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt,
                    "isPending")
                val _columnIndexOfIsCompanyOwner: Int = getColumnIndexOrThrow(_stmt,
                    "isCompanyOwner")
                val _columnIndexOfUnderGdpr: Int = getColumnIndexOrThrow(_stmt,
                    "underGdpr")
                val _columnIndexOfEmailSignature: Int = getColumnIndexOrThrow(_stmt,
                    "emailSignature")
                // The list starts empty. If the table has no rows the loop body never runs, and
                // the result is an empty list, not an error.
                val _result: MutableList<UserDBEntity> = mutableListOf<UserDBEntity>()
                // step() moves to the next row and returns false after the last one, which ends
                // the loop. Each pass decodes exactly one row.
                while (_stmt.step()) {
                    val _item: UserDBEntity
                    val _tmpUserId: String
                    // Each row is decoded with the same rules as getByUserId: non-null text read
                    // directly, nullable text checked with isNull, and flags read as integers
                    // where non-zero means true.
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpEmail: String
                    _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    val _tmpName: String?
                    if (_stmt.isNull(_columnIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _stmt.getText(_columnIndexOfName)
                    }
                    val _tmpDisabled: Boolean
                    val _tmp: Int
                    // For example, a stored 0 in disabled gives false and a stored 1 gives true.
                    _tmp = _stmt.getLong(_columnIndexOfDisabled).toInt()
                    _tmpDisabled = _tmp != 0
                    val _tmpCompanyId: String?
                    if (_stmt.isNull(_columnIndexOfCompanyId)) {
                        _tmpCompanyId = null
                    } else {
                        _tmpCompanyId = _stmt.getText(_columnIndexOfCompanyId)
                    }
                    val _tmpCompanyName: String?
                    if (_stmt.isNull(_columnIndexOfCompanyName)) {
                        _tmpCompanyName = null
                    } else {
                        _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
                    }
                    val _tmpFirstName: String?
                    if (_stmt.isNull(_columnIndexOfFirstName)) {
                        _tmpFirstName = null
                    } else {
                        _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
                    }
                    val _tmpLastName: String?
                    if (_stmt.isNull(_columnIndexOfLastName)) {
                        _tmpLastName = null
                    } else {
                        _tmpLastName = _stmt.getText(_columnIndexOfLastName)
                    }
                    val _tmpAccountType: String
                    _tmpAccountType = _stmt.getText(_columnIndexOfAccountType)
                    val _tmpLastActive: String?
                    if (_stmt.isNull(_columnIndexOfLastActive)) {
                        _tmpLastActive = null
                    } else {
                        _tmpLastActive = _stmt.getText(_columnIndexOfLastActive)
                    }
                    val _tmpAvatarUrl: String?
                    if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
                        _tmpAvatarUrl = null
                    } else {
                        _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
                    }
                    val _tmpIsActive: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_1 != 0
                    val _tmpIsPending: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsPending).toInt()
                    _tmpIsPending = _tmp_2 != 0
                    val _tmpIsCompanyOwner: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsCompanyOwner).toInt()
                    _tmpIsCompanyOwner = _tmp_3 != 0
                    val _tmpUnderGdpr: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfUnderGdpr).toInt()
                    _tmpUnderGdpr = _tmp_4 != 0
                    val _tmpEmailSignature: String?
                    if (_stmt.isNull(_columnIndexOfEmailSignature)) {
                        _tmpEmailSignature = null
                    } else {
                        _tmpEmailSignature = _stmt.getText(_columnIndexOfEmailSignature)
                    }
                    // A new entity is built for every row, so the entities in the returned list do
                    // not share any state.
                    _item = UserDBEntity(
                        userId = _tmpUserId,
                        email = _tmpEmail,
                        name = _tmpName,
                        disabled = _tmpDisabled,
                        companyId = _tmpCompanyId,
                        companyName = _tmpCompanyName,
                        firstName = _tmpFirstName,
                        lastName = _tmpLastName,
                        accountType = _tmpAccountType,
                        lastActive = _tmpLastActive,
                        avatarUrl = _tmpAvatarUrl,
                        isActive = _tmpIsActive,
                        isPending = _tmpIsPending,
                        isCompanyOwner = _tmpIsCompanyOwner,
                        underGdpr = _tmpUnderGdpr,
                        emailSignature = _tmpEmailSignature,
                    )
                    // Rows are appended in the order step() returns them.
                    _result.add(_item)
                }
                // The complete list is returned only after every row has been read. Rows are not
                // emitted one at a time.
                _result
            }
        }
    }

    /**
     * This companion object is static-style metadata about the DAO. It needs no instance of
     * UserDao_Impl.
     */
    public companion object {
        /**
         * Reports that this mapping needs no type converters. Every field is bound and read
         * directly as text, as a long, or as null.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
