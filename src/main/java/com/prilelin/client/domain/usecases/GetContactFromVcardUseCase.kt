/*
 * Reads a contact and an optional string from a vCard URI through the file repository, subscribed
 * on the IO scheduler.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetContactFromVcardUseCase(
    private val repository: FileRepository
) : UseCase {

    operator fun invoke(vCardUri: String): Single<Pair<ContactEntity, String?>> {
        // Any failure yields a contact built from an empty string, paired with null, instead of an
        // error.
        return repository.getContactFromVcard(vCardUri)
            .onErrorReturn { Pair(ContactEntity(""), null) }
            .subscribeOn(Schedulers.io())
    }
}
