/*
 * Wraps a list of push category entities under the "categories" key.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.PushCategoryEntity

data class ChangePushConfigurationRequest(val categories: List<PushCategoryEntity>)
