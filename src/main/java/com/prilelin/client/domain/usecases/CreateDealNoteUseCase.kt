/*
 * Adds a text note to the deal identified by dealId through the notes repository, and returns the
 * created note as a Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository
import io.reactivex.Single

class CreateDealNoteUseCase(
    private val repository: NotesRepository,
) : UseCase {

    operator fun invoke(note: String, dealId: String): Single<NoteEntity> =
        repository.createDealNote(note, dealId)
}
