package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.NotesRepository

import io.reactivex.Single

class CreateNoteUseCase(
    private val repository: NotesRepository
) : UseCase {

    /**
     * A note on the related contacts, in the order note text, then contacts.
     */
    operator fun invoke(noteText: String, relatedContacts: List<RelatedContactEntity>): Single<NoteEntity> =
        repository.createNote(noteText, relatedContacts)
}
