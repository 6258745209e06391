/*
 * Sends note operations to NimbleWebApi, building the request bodies from plain strings and ids.
 * Contact notes and deal notes sent through createDealNote put the note through fromHtml for
 * textContent and keep the original string as content. The "NewDealNote" methods instead put the
 * deal id in the call beside the note id and send the raw note for both fields. Deal notes fetched
 * or deleted through getDealNote and deleteDealNote are addressed by note id alone.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.DealNoteRequest
import com.prilelin.client.data.entities.requests.NewDealNoteRequest
import com.prilelin.client.data.entities.requests.NoteRequest
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.NotesRepository
import kotlinx.fromHtml

class RemoteNotesRepository(
        private val backend: NimbleWebApi
) : NotesRepository {

    /**
     * Contacts with a null id are dropped, so an empty or id-less list sends empty ids. textContent
     * is the note passed through fromHtml, while content keeps the original string.
     */
    override fun createNote(note: String, contacts: List<RelatedContactEntity>) =
            backend.createNote(
                    NoteRequest(
                            content = note,
                            textContent = note.fromHtml(),
                            ids = contacts.mapNotNull { it.id }
                    )
            )

    /**
     * Same body as createNote, except that the note id is sent both as the path argument and as
     * the id inside the request.
     */
    override fun updateNote(noteId: String, note: String, contacts: List<RelatedContactEntity>) =
            backend.updateNote(
                    noteId,
                    NoteRequest(
                            id = noteId,
                            content = note,
                            textContent = note.fromHtml(),
                            ids = contacts.mapNotNull { it.id }
                    )
            )

    override fun getNote(noteId: String) =
            backend.getNote(noteId)

    override fun deleteNote(noteId: String) =
            backend.deleteNote(noteId)

    /**
     * The deal is linked through a one-element ids list holding dealId.
     */
    override fun createDealNote(note: String, dealId: String) =
            backend.createDealNote(
                    DealNoteRequest(
                            content = note,
                            textContent = note.fromHtml(),
                            ids = listOf(dealId)
                    )
            )

    /**
     * textContent is the unconverted note here, unlike createDealNote, so any HTML markup stays in
     * both fields.
     */
    override fun createNewDealNote(note: String, dealId: String) =
            backend.createNewDealNote(
                    dealId,
                    NewDealNoteRequest(
                            content = note,
                            textContent = note
                    )
            )

    override fun getDealNote(noteId: String) =
            backend.getDealNote(noteId)

    override fun deleteDealNote(noteId: String) =
            backend.deleteDealNote(noteId)

    override fun getNewDealNote(dealId: String, noteId: String) =
            backend.getNewDealNote(dealId, noteId)

    /**
     * Both the deal id and the note id identify the note. The body follows the same raw-string
     * rule as createNewDealNote.
     */
    override fun updateNewDealNote(dealId: String, noteId: String, note: String) =
            backend.updateNewDealNote(
                    dealId,
                    noteId,
                    NewDealNoteRequest(
                            content = note,
                            textContent = note
                    )
            )

    override fun deleteNewDealNote(dealId: String, noteId: String) =
            backend.deleteNewDealNote(dealId, noteId)
}
