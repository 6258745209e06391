/*
 * Updates a note's text and its related contacts through the notes repository in one call and
 * emits the note that the repository returns.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.NotesRepository

import io.reactivex.Single

class UpdateNoteUseCase(
    private val repository: NotesRepository
) : UseCase {

    operator fun invoke(
        noteId: String,
        noteText: String,
        relatedContacts: List<RelatedContactEntity>
    ): Single<NoteEntity> = repository.updateNote(noteId, noteText, relatedContacts)
}
