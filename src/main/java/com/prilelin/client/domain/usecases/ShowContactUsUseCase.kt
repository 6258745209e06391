/*
 * Delegates to the contact info repository's showContactUs and returns its Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactInfoRepository

import io.reactivex.Completable

class ShowContactUsUseCase(
    private val repository: ContactInfoRepository
) : UseCase {

    operator fun invoke(): Completable {
        return repository.showContactUs()
    }
}
