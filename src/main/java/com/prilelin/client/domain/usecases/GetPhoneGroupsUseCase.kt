/*
 * Lists the contact groups on the phone for contact import, running the repository query on the IO
 * scheduler.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.repositories.ContactImportRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetPhoneGroupsUseCase constructor(
    private val repository: ContactImportRepository
) : UseCase {

    operator fun invoke(): Single<List<PhoneGroupEntity>> =
        repository.getPhoneGroups().subscribeOn(Schedulers.io())
}
