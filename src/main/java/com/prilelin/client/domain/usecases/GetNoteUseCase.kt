/*
 * Fetches one note by id from NotesRepository and emits the NoteEntity unchanged, with no mapping.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository

import io.reactivex.Single

class GetNoteUseCase(
    private val repository: NotesRepository
) : UseCase {

    operator fun invoke(noteId: String): Single<NoteEntity> = repository.getNote(noteId)
}
