/*
 * Lists webforms from the repository. With assignedForCurrentUser set, the request is narrowed to
 * the current user's id and the "New" status; otherwise both filters are passed as null.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.WebformRepository

import io.reactivex.Single

class GetWebformsUseCase(
    private val authRepository: AuthRepository,
    private val webformRepository: WebformRepository
) : UseCase {

    /**
     * Both filters depend on the same flag, so they are either both set or both null, and the user
     * id is read only when the flag is true.
     */
    operator fun invoke(assignedForCurrentUser: Boolean = false): Single<List<WebformEntity>> =
        webformRepository.getWebforms(
            assignees = if (assignedForCurrentUser) {
                authRepository.getUserId()
            } else {
                null
            },
            statuses = if (assignedForCurrentUser) {
                "New"
            } else {
                null
            }
        )
}
