/*
 * Fetches a single deal note by its id from the notes repository and returns it unchanged as a
 * Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository

import io.reactivex.Single

class GetDealNoteUseCase(
    private val repository: NotesRepository
) : UseCase {
    operator fun invoke(noteId: String): Single<NoteEntity> = repository.getDealNote(noteId)
}
