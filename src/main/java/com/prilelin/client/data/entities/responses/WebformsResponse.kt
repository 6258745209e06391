/*
 * Wraps a list of webform entities in one response object.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.WebformEntity

data class WebformsResponse(
    val webforms: List<WebformEntity>
)
