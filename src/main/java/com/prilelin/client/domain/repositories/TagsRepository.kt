/*
 * Tag lookups that each emit one list through an RxJava Single of at most limit tags; the two
 * searches also take a query.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.TagEntity

import io.reactivex.Single

interface TagsRepository {
    fun getTags(limit: Int): Single<List<TagEntity>>
    fun searchActivityTags(query: String, limit: Int): Single<List<TagEntity>>
    fun searchContactTags(query: String, limit: Int): Single<List<TagEntity>>
}
