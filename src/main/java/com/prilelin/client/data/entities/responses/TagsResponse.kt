/*
 * Wraps the list of tag entities, held under the property tags.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.TagEntity

data class TagsResponse(val tags: List<TagEntity>)
