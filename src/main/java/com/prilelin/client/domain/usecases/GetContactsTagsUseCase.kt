/*
 * Loads contact tags from ContactsRepository with no query or limit, unlike the TagsRepository
 * lookups, which take one.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsTagsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(): Single<List<TagEntity>> = repository.getContactsTags()
}
