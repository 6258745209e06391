/*
 * Sends a contact's privacy type, together with the chosen users and groups, to the contacts
 * repository in one call and emits the updated contact that the repository returns; both lists are
 * passed on as given.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class UpdateContactPrivacyUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(
        contactId: String,
        privacyType: PrivacyType,
        users: List<UserEntity>,
        groups: List<UsersGroupEntity>
    ): Single<ContactEntity> = repository.updateContactPrivacy(contactId, privacyType, users, groups)
}
