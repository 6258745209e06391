/*
 * Covers importing phone contacts. It reads phone groups and the saved group and tag selections,
 * the periodic-sync flag and the import status. It records which contact ids were already
 * imported, builds a vCard file from the chosen groups, and imports contacts with tags by a data
 * id.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.ImportContactStatusType
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity

import io.reactivex.Completable
import io.reactivex.Single

interface ContactImportRepository {
    fun getImportContactStatus(): Single<String>
    fun getPhoneGroups(): Single<List<PhoneGroupEntity>>
    fun getSelectedPhoneGroups(): Single<List<PhoneGroupEntity>>
    fun getSyncPeriodically(): Single<Boolean>
    fun getImportedContactsIds(): Single<List<String>>
    fun getSelectedTags(userName: String): Single<List<TagEntity>>
    fun updateSyncPeriodically(value: Boolean): Completable
    fun updateSelectedPhoneGroups(groups: List<PhoneGroupEntity>): Completable
    fun updateSelectedTags(tags: List<TagEntity>): Completable
    /**
     * This call and updateImportContactTime are synchronous and return nothing, unlike the
     * Completable update methods around them.
     */
    fun updateImportContactStatus(status: ImportContactStatusType)
    fun updateImportContactTime()
    fun saveImportedContacts(contactsIds: List<String>): Completable
    /**
     * groupsIds is a LongArray and importedContactsIds is a list of strings. The result pairs a
     * string with a list of strings.
     */
    fun getContactsVcardFile(
        groupsIds: LongArray,
        importedContactsIds: List<String>
    ): Single<Pair<String, List<String>>>

    /**
     * Tags are passed as plain strings, while getSelectedTags and updateSelectedTags work with
     * TagEntity values.
     */
    fun importContacts(dataId: String, tags: List<String>): Completable
}
