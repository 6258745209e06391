package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.TagsRepository

import io.reactivex.Single

class SearchContactTagsUseCase(
    private val repository: TagsRepository
) : UseCase {

    /**
     * Contact tags that start with query, at most limit of them.
     */
    operator fun invoke(query: String, limit: Int): Single<List<TagEntity>> =
        repository.searchContactTags(query, limit)
}
