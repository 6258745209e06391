/*
 * Carries the users, selection mode, excluded ids and unassigned flag that configure the
 * choose-users feature.
 */
package com.prilelin.client.features.chooseusers

import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.UserEntity

data class ChooseUsersBundle(
    val users: List<UserEntity>,
    val selectionType: SelectionType,
    val excludedUsersIds: List<String>,
    val hasUnassigned: Boolean
)
