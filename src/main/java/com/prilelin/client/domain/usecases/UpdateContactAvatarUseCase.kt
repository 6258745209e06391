/*
 * Changes a contact's avatar by attachment id or by url, both defaulting to null, and emits the
 * string the repository returns.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class UpdateContactAvatarUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(
        contactId: String,
        avatarAttachmentId: String? = null,
        avatarUrl: String? = null
    ): Single<String> {
        return repository.updateContactAvatar(contactId, avatarAttachmentId, avatarUrl)
    }
}
