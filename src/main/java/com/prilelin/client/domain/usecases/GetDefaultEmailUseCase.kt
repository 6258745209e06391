/*
 * Exposes the repository's default email as a Single, returned without any added logic.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Single

class GetDefaultEmailUseCase(private val repository: MessagesRepository): UseCase {

    operator fun invoke(): Single<String> {
        return repository.getDefaultEmail()
    }
}
