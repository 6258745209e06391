/*
 * Exposes the app version string, read from the contact info repository, as a Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactInfoRepository

import io.reactivex.Single

class GetAppVersionUseCase(
    private val repository: ContactInfoRepository
) : UseCase {

    operator fun invoke(): Single<String> = repository.getAppVersion()

}
