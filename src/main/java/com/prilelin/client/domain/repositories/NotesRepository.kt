/*
 * Declares note reads and writes in three parallel families: notes tied to related contacts,
 * new-deal notes addressed by dealId plus noteId, and deal notes addressed by noteId alone. Reads,
 * creations and updates emit a NoteEntity, while deletions only complete or fail.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import io.reactivex.Completable
import io.reactivex.Single

interface NotesRepository {

    fun getNote(id: String): Single<NoteEntity>

    fun getNewDealNote(dealId: String, noteId: String): Single<NoteEntity>

    fun getDealNote(noteId: String): Single<NoteEntity>

    fun createNote(noteText: String, relatedContacts: List<RelatedContactEntity>): Single<NoteEntity>

    fun createNewDealNote(noteText: String, dealId: String): Single<NoteEntity>

    fun createDealNote(noteText: String, dealId: String): Single<NoteEntity>

    fun updateNewDealNote(dealId: String, noteId: String, noteText: String): Single<NoteEntity>

    fun updateNote(noteId: String, noteText: String, relatedContact: List<RelatedContactEntity>): Single<NoteEntity>

    fun deleteNewDealNote(dealId: String, noteId: String): Completable

    fun deleteDealNote(noteId: String): Completable

    fun deleteNote(noteId: String): Completable
}
