/*
 * Wraps the list of user group entities, held under the property groups.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.UsersGroupEntity

data class UsersGroupsResponse(val groups: List<UsersGroupEntity>)
