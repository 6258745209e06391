/*
 * Loads the import tags selected for the current user.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.ContactImportRepository
import com.prilelin.client.domain.repositories.UsersRepository
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetSelectedTagsUseCase constructor(
    private val authRepository: AuthRepository,
    private val usersRepository: UsersRepository,
    private val contactImportRepository: ContactImportRepository
) : UseCase {

    /**
     * Single.just reads the user id as soon as invoke runs, before any subscription. Each user
     * emission triggers a tag lookup keyed by fullName, and the whole chain is subscribed on the
     * IO scheduler.
     */
    operator fun invoke(): Observable<List<TagEntity>> = Single.just(authRepository.getUserId())
            .flatMapObservable { usersRepository.getCurrentUser(it) }
            .flatMapSingle { contactImportRepository.getSelectedTags(it.fullName) }
            .subscribeOn(Schedulers.io())
}
