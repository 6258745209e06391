/*
 * Fetches a single deal note by dealId and noteId, handing both straight to
 * NotesRepository.getNewDealNote.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository
import io.reactivex.Single

class GetNewDealNoteUseCase constructor(
    private val repository: NotesRepository
) : UseCase {

    operator fun invoke(dealId: String, noteId: String): Single<NoteEntity> =
        repository.getNewDealNote(dealId, noteId)
}
