/*
 * Forwards a link unchanged to the contact info repository's showWebUrl and returns its
 * Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactInfoRepository

import io.reactivex.Completable

class ShowWebUrlUseCase(
    private val repository: ContactInfoRepository
) : UseCase {

    operator fun invoke(link: String): Completable = repository.showWebUrl(link)
}
