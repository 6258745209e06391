/*
 * Declares user and group reads plus email verification calls. User reads are Observables and may
 * emit more than once. getUsers lets the caller choose whether to load from cache.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface UsersRepository {

    fun getUsersGroups(): Single<List<UsersGroupEntity>>

    fun getUsers(loadFromCache: Boolean): Observable<List<UserEntity>>

    fun getUser(id: String): Observable<UserEntity>

    fun getCurrentUser(id: String): Observable<UserEntity>

    fun resendEmailVerificationCode(): Completable

    fun getEmailVerificationDueStatus(): Single<UserEntity>
}
