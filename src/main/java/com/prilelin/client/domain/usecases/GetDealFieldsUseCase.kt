/*
 * Loads the new-deal field entity from the new-deal repository and returns it unchanged as a
 * Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealFieldsEntity
import com.prilelin.client.domain.repositories.NewDealRepository

import io.reactivex.Single

class GetDealFieldsUseCase(
    private val repository: NewDealRepository
) : UseCase {

    operator fun invoke(): Single<NewDealFieldsEntity> = repository.getDealFields()
}
