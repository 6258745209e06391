/*
 * Updates the text of one note on a new deal through the notes repository, returning the
 * repository's Single of the updated note.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.repositories.NotesRepository

import io.reactivex.Single

class UpdateNewDealNoteUseCase(
    private val repository: NotesRepository
) : UseCase {

    operator fun invoke(dealId: String, noteId: String, note: String): Single<NoteEntity> =
        repository.updateNewDealNote(dealId, noteId, note)
}
