/*
 * Carries the list of tag strings for a contact tags update.
 */
package com.prilelin.client.data.entities.requests

data class UpdateContactTagsRequest(
    val tags: List<String>
)
