/*
 * Reports the status of the contact import as the repository's Single of String, with no further
 * processing.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactImportRepository
import io.reactivex.Single

class GetImportContactStatusUseCase(private val repository: ContactImportRepository): UseCase {
    operator fun invoke(): Single<String> {
        return repository.getImportContactStatus()
    }
}
