/*
 * Wraps a list of user entities, held under the property resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.UserEntity

data class UsersResponse(val resources: List<UserEntity>)
