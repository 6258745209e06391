/*
 * Passes a location string unchanged to the contact info repository's showLocation and returns
 * that Completable as it is.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactInfoRepository

import io.reactivex.Completable

class ShowLocationUseCase(
    private val repository: ContactInfoRepository
) : UseCase {

    operator fun invoke(location: String): Completable = repository.showLocation(location)
}
