/*
 * Reads and stores contact-import settings and bookkeeping for one device account. Group
 * selection, tags, import status and time, and the periodic-sync flag live in SharedPreferences as
 * strings and a boolean. Phone groups and contacts come from the Contacts provider.
 * getContactsVcardFile takes a list of already-imported contact ids, writes the vCards of the
 * remaining group members into one temp file, and returns the path with the merged id list.
 * getImportedContactsIds reads the contact ids that saveImportedContacts writes as JSON into this
 * account's SyncState row. importContacts only forwards a data id and tags to the backend.
 */
package com.prilelin.client.data.repositories

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.ImportContactsRequest
import com.prilelin.client.data.entities.requests.ImportContactsSource
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ImportContactEntity
import com.prilelin.client.domain.entities.ImportContactStatusType
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactImportRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * accountName and accountType select the SyncState rows that getImportedContactsIds reads and
 * saveImportedContacts writes.
 */
class LocalContactImportRepository(private val context: Context,
                                   private val backend: NimbleWebApi,
                                   private val sharedPrefs: SharedPreferences,
                                   private val gson: Gson,
                                   private val accountName:String,
                                   private val accountType:String) :
    ContactImportRepository {

    override fun getPhoneGroups(): Single<List<PhoneGroupEntity>> =
        Single.fromCallable {
            val result = mutableListOf<PhoneGroupEntity>()
            // Deleted groups are excluded, and rows come back sorted by title so that the dedupe
            // below keeps a predictable first entry.
            val cursor = context.contentResolver.query(
                ContactsContract.Groups.CONTENT_URI,
                null,
                "NOT(" + ContactsContract.Groups.DELETED + " = 1)",
                null,
                ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC")
            // A null or empty cursor leaves the result empty, so the Single emits an empty list
            // rather than failing.
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID))
                    val groupName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE))
                    result.add(PhoneGroupEntity(id, groupName))
                } while (cursor.moveToNext())
            }
            cursor?.close()
            val groupsData = HashSet<String>()
            // HashSet.add returns false for a name it already holds, so groups are deduplicated by
            // title and the first row in sort order wins. For example, "Friends" with id 3 and
            // "Friends" with id 7 keep only the one the cursor returned first.
            result.filterTo(ArrayList()) { groupsData.add(it.name) }
        }

    override fun getSelectedPhoneGroups(): Single<List<PhoneGroupEntity>> {
        // This preference is read and parsed when the method is called, not when the returned
        // Single is subscribed.
        val importGroups = sharedPrefs.getString("key:import_groups", null)
        // The stored value is a comma-separated id list such as "3, 7," which becomes [3, 7]. A
        // missing key gives null, which selects every group below. A saved empty string gives an
        // empty list, which selects none.
        val selectedGroups = importGroups?.split(",")?.filter { it.isNotBlank() }?.map { it.trim().toLong() }
        return getPhoneGroups()
            .map { phoneGroups ->
                selectedGroups?.let { selectGroups ->
                    phoneGroups.filter { phoneGroup ->
                        selectGroups.any { it == phoneGroup.id }
                    }
                } ?: phoneGroups
            }
    }

    override fun updateSelectedPhoneGroups(groups: List<PhoneGroupEntity>): Completable {
        return Completable.create { emitter ->
            sharedPrefs.edit {
                // This writes the same comma-separated id format that getSelectedPhoneGroups
                // parses.
                putString("key:import_groups", groups.joinToString(",") { it.id.toString() })
            }
            if (!emitter.isDisposed) emitter.onComplete()
        }
    }

    override fun getSelectedTags(userName: String): Single<List<TagEntity>> {
        return Single.create { emitter: SingleEmitter<List<TagEntity>> ->
            if (!emitter.isDisposed) {
                val importTagsStr: String? =
                    sharedPrefs.getString("key:import_tags", "Android phonebook - $userName")
                val importTags =  when {
                    // Tags are split on commas and trimmed, so "Work, Family" becomes two tags,
                    // "Work" and "Family". A tag name that contains a comma would come back as two
                    // tags.
                    importTagsStr != null -> importTagsStr.split(",").map { name: String ->
                        TagEntity(tagName = name.trim())
                    }
                    else -> listOf<TagEntity>(TagEntity("Android phonebook - $userName"))
                }
                emitter.onSuccess(importTags)
            }
        }
    }

    override fun updateSelectedTags(tags: List<TagEntity>): Completable {
        return Completable.create { emitter ->
            sharedPrefs.edit {
                // A null tagName is stored as an empty segment, which reads back as a tag with an
                // empty name.
                putString("key:import_tags", tags.joinToString(",") { it.tagName ?: "" })
            }
            if (!emitter.isDisposed) emitter.onComplete()
        }
    }

    override fun importContacts(dataId: String, tags: List<String>): Completable {
        // One import source carries both the data id and all tag names.
        return backend.importContacts(ImportContactsRequest(listOf(ImportContactsSource(dataId, tags))))
    }

    override fun getImportContactStatus(): Single<String> {
        return Single.create { emitter ->
            val status = ImportContactStatusType.fromString(sharedPrefs.getString("key:import_status", ImportContactStatusType.Never.toString()))
            val time = sharedPrefs.getString("key:import_time", "")
            if (!emitter.isDisposed) {
                val statusString = StringBuilder()
                statusString.append(status.toString())
                // The time is appended only for Synced with a stored time, giving "Synced, " plus
                // the formatted time. Every other status is returned alone.
                if (!time.isNullOrEmpty() && status == ImportContactStatusType.Synced) {
                    statusString.append(", ")
                    statusString.append(formatDateTime(time))
                }
                emitter.onSuccess(statusString.toString())
            }
        }
    }

    override fun updateImportContactStatus(status: ImportContactStatusType) {
        sharedPrefs.edit {
            putString("key:import_status", status.toString())
        }
    }

    override fun updateImportContactTime() {
        sharedPrefs.edit {
            // This time is what getImportContactStatus shows next to a Synced status.
            putString("key:import_time", getCurrentIsoDateTime())
        }
    }

    override fun getSyncPeriodically(): Single<Boolean> {
        return Single.create { emitter ->
            if (!emitter.isDisposed) {
                // The periodic-sync flag defaults to false when it has not been saved.
                emitter.onSuccess(sharedPrefs.getBoolean("sync_periodically", false))
            }
        }
    }

    override fun updateSyncPeriodically(value: Boolean): Completable {
        return Completable.create { emitter ->
            sharedPrefs.edit {
                putBoolean("sync_periodically", value)
            }
            if (!emitter.isDisposed) emitter.onComplete()
        }
    }

    override fun getContactsVcardFile(groupsIds: LongArray, importedContactsIds: List<String>): Single<Pair<String, List<String>>> {
        return Single.create { emitter ->
            val ids = mutableListOf<String>()
            // Each call creates a new temp file in the cache directory.
            val outputCacheFile = File.createTempFile("android_phonebook", ".vcf", context.cacheDir)
            val bufferedWriter = BufferedOutputStream(FileOutputStream(outputCacheFile))

            // Group membership rows hold the group id in DATA1, so this finds every contact that
            // belongs to any selected group. A contact in two groups yields two rows.
            val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY),
                ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.DATA1 + " IN(" + groupsIds.joinToString(",") + ")"
                ,arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()

                do {
                    val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))

                    // ids stops a contact from being written twice when it appears in several
                    // groups. importedContactsIds skips contacts that were already imported.
                    if (id !in importedContactsIds && id !in ids) {
                        ids.add(id)
                        val key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY))
                        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key)
                        // The lookup key opens the contact's vCard stream. Its bytes are appended
                        // to the shared file, so the file holds the vCards one after another.
                        val fd: AssetFileDescriptor? = context.contentResolver.openAssetFileDescriptor(uri, "r")
                        val fis : FileInputStream? = fd?.createInputStream()
                        val buffer: ByteArray? = fis?.readStreamBytes()
                        buffer?.let {
                            val text = String(it)
                            bufferedWriter.write(text.toByteArray())
                            fis.close()
                        }
                    }
                } while (cursor.moveToNext())
            }
            cursor?.close()
            bufferedWriter.close()

            // When nothing new was found, the path is empty and the input list comes back
            // unchanged. Otherwise the new ids are added after the old ones. For example, imported
            // ["1"] and new ["4","9"] give ["1","4","9"].
            val result: Pair<String, List<String>> =
            if (ids.isEmpty()) {
                "" to importedContactsIds
            } else {
                outputCacheFile.path to  (mutableListOf<String>().apply {
                    addAll(importedContactsIds)
                    addAll(ids)
                })

            }

            if (!emitter.isDisposed) emitter.onSuccess(result)
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and keeps the whole content in memory.
     */
    private fun FileInputStream.readStreamBytes(): ByteArray {
        val bufferSize = 4096
        val byteArrayOutputStream = ByteArrayOutputStream()
        var bytesRead: Int
        val bytesBuffer = ByteArray(bufferSize)
        while (read(bytesBuffer).also { bytesRead = it } != -1) {
            byteArrayOutputStream.write(bytesBuffer, 0, bytesRead)
        }
        return byteArrayOutputStream.toByteArray()
    }

    @SuppressLint("Recycle")
    override fun getImportedContactsIds(): Single<List<String>> {
        // CALLER_IS_SYNCADAPTER is set so the provider accepts access to this account's SyncState.
        return Single.create { e ->
            var contactsData: Map<String, Map<String, ImportContactEntity>> = mutableMapOf()
            // Read the stored sync state of this account.
            val cursor = context.contentResolver.query(ContactsContract.SyncState.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build(), null
                , ContactsContract.SyncState.ACCOUNT_NAME + " = ? AND " + ContactsContract.SyncState.ACCOUNT_TYPE + " = ?"
                , arrayOf(accountName, accountType), null)

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()

                do {
                    val data = cursor.getString(cursor.getColumnIndex(ContactsContract.SyncState.DATA))
                    // Each non-empty DATA value is parsed as JSON mapping contact id to raw
                    // contact id to entry. With several rows, the last non-empty one replaces the
                    // earlier ones. The outer keys are the contact ids that get emitted.
                    if (data!!.isNotEmpty()) {
                        contactsData = gson.fromJson(data,
                            object : TypeToken<Map<String, Map<String, ImportContactEntity>>>() {}.type)
                    }
                } while (cursor.moveToNext())
            }
            cursor?.close()

            if (!e.isDisposed) e.onSuccess(contactsData.keys.toList())
        }
    }

    override fun saveImportedContacts(contactsIds: List<String>): Completable {
        return Completable.create { emitter ->
            val imported = mutableMapOf<String, Map<String, ImportContactEntity>>()
            // Only non-deleted raw contacts for the given contact ids are read. Ids with no such
            // row are left out of the saved map, so they will not count as imported later.
            val cursor = context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                null,
                "NOT(" + ContactsContract.RawContacts.DELETED + " = 1)"
                        + " AND " + ContactsContract.RawContacts.CONTACT_ID + " IN(" + contactsIds.joinToString(",") + ")"
                ,null,null)

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()

                do {
                    val key = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                    val rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID))
                    val versionString = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION))
                    // VERSION is parsed from its string form into an Int and stored with the raw
                    // id.
                    val version = versionString.toInt()
                    // Assignment replaces any earlier entry for the same contact. A contact with
                    // raw contacts 11 and 12 therefore keeps only the entry from the row read
                    // last.
                    imported[key] = mapOf(rawId to ImportContactEntity(version, true))
                } while (cursor.moveToNext())
            }
            cursor?.close()

            // The whole map is serialized to JSON in the shape getImportedContactsIds parses, and
            // it is inserted as this account's SyncState data.
            val data = ContentValues()
            data.put(ContactsContract.SyncState.ACCOUNT_NAME, accountName)
            data.put(ContactsContract.SyncState.ACCOUNT_TYPE, accountType)
            data.put(ContactsContract.SyncState.DATA, gson.toJson(imported))
            context.contentResolver.insert(ContactsContract.SyncState.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build(), data)

            if (!emitter.isDisposed) emitter.onComplete()
        }
    }
}
