package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactInfoRepository

import io.reactivex.Completable

class CallPhoneNumberUseCase(
    private val repository: ContactInfoRepository
) : UseCase {

    /**
     * The caller asks for the CALL_PHONE permission first; this only starts the call.
     */
    operator fun invoke(phoneNumber: String): Completable = repository.callPhoneNumber(phoneNumber)
}
