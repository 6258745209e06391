/*
 * Navigation events the contact privacy screen can raise: two stateless singletons for back and
 * save, and two classes carrying candidate lists plus an outEventId.
 */
package com.prilelin.client.features.contactprivacy

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity

sealed class ContactPrivacyNavigationEvent : NavigationEvent {
    object BackClicked: ContactPrivacyNavigationEvent()

    object SaveClicked: ContactPrivacyNavigationEvent()

    /**
     * Carries the users to offer, ids to exclude and the outEventId.
     */
    class AddUserClicked(
        val users: List<UserEntity>,
        val excludedUsersIds: List<String>,
        val outEventId: String): ContactPrivacyNavigationEvent()

    /**
     * Unlike AddUserClicked, carries no exclusion list.
     */
    class AddGroupClicked(
        val groups: List<UsersGroupEntity>,
        val outEventId: String): ContactPrivacyNavigationEvent()
}
