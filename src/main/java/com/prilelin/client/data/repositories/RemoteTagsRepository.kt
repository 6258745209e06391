/*
 * Adapts the web API's tag endpoints to the tags repository, unwrapping each response to its list
 * of tags.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.domain.repositories.TagsRepository

class RemoteTagsRepository(
  private val backend: NimbleWebApi
): TagsRepository {

  /**
   * Only this list is sorted, ascending by tagName; both search methods keep the backend's order.
   */
  override fun getTags(limit: Int) = backend.getActivityTags(limit).map { resp -> resp.tags.sortedBy { it.tagName } }

  override fun searchActivityTags(query: String, limit: Int) =
      backend.searchActivityTags(query, limit).map { it.tags }

  override fun searchContactTags(query: String, limit: Int) =
      backend.searchContactTags(query, limit).map { it.tags }
}
