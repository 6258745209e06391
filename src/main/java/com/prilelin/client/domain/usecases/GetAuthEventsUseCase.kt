/*
 * Passes the auth repository's stream of auth events through unchanged, with no filtering or
 * scheduling added here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.repositories.AuthRepository

import io.reactivex.Observable

class GetAuthEventsUseCase(private val authRepository: AuthRepository) : UseCase {

    operator fun invoke(): Observable<AuthEvent> = authRepository.getAuthEvents()
}
