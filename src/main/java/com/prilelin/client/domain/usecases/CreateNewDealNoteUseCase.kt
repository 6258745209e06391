/*
 * Adds a note to the deal with dealId through createNewDealNote. This is a separate
 * NotesRepository call from the createDealNote that CreateDealNoteUseCase uses.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository
import io.reactivex.Single

class CreateNewDealNoteUseCase(
    private val repository: NotesRepository,
) : UseCase {

    operator fun invoke(note: String, dealId: String): Single<NoteEntity> =
        repository.createNewDealNote(note, dealId)
}
