/*
 * Stores the selected tags through the contact import repository and returns the repository's
 * Completable unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactImportRepository

import io.reactivex.Completable

class UpdateSelectedTagsUseCase(
    private val repository: ContactImportRepository
) : UseCase {

    operator fun invoke(tags: List<TagEntity>): Completable =
        repository.updateSelectedTags(tags)
}
