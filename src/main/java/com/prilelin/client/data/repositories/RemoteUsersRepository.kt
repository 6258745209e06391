/*
 * Serves user data from the NimbleWebApi backend and a local NimbleDatabase cache, and fills the
 * cache from each successful network load of the current user or the user list. The cache-first
 * paths use concatArrayEagerDelayError. It subscribes to the database and network sources at once
 * but emits the database result first. It also holds back an error from either source until the
 * other has finished.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.database.UserDBEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.repositories.UsersRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

internal class RemoteUsersRepository(
    private val backend: NimbleWebApi,
    private val database: NimbleDatabase
) : UsersRepository {

    // Emits the cached user first, then the one from the server, which is stored in the cache.
    override fun getCurrentUser(userId: String): Observable<UserEntity> =
        Observable.concatArrayEagerDelayError(
            database
                .userDao()
                .getByUserId(userId)
                .map { it.entity }
                .subscribeOn(Schedulers.io())
                .delay(300, TimeUnit.MILLISECONDS),
            backend
                .getBootstrap()
                .map { user -> user.user }
                .doOnSuccess { userEntity ->
                    database.userDao().insert(UserDBEntity(userEntity))
                }
                .toObservable()
        )

    /**
     * With loadFromCache false, only the network list is emitted, but it is still written to the
     * cache.
     */
    override fun getUsers(loadFromCache: Boolean): Observable<List<UserEntity>> =
        if (loadFromCache) {
            Observable.concatArrayEagerDelayError(getUsersFromDb(), getUsersFromApi())
        } else {
            getUsersFromApi()
        }

    /**
     * Only the first page, of up to 1000 users, is requested, and doOnSuccess saves it to the
     * database before the list is emitted.
     */
    private fun getUsersFromApi() =
        backend
            .getUsers(1, 1000)
            .map { usersResponse ->
                usersResponse.resources
            }
            .doOnSuccess { userEntities ->
                database.userDao().insertAll(userEntities.map { UserDBEntity(it) })
            }
            .toObservable()

    /**
     * The database read runs on the io scheduler, and each emission is delayed by 300 ms, as in
     * getCurrentUser.
     */
    private fun getUsersFromDb() =
        database
            .userDao()
            .getAll()
            .map { users -> users.map { user -> user.entity } }
            .subscribeOn(Schedulers.io())
            .delay(300, TimeUnit.MILLISECONDS)

    override fun getUser(userId: String): Observable<UserEntity> =
        backend.getUserById(userId).toObservable()

    override fun getUsersGroups(): Single<List<UsersGroupEntity>> =
        backend
            .getUsersGroups()
            .map { groups -> groups.groups }

    /**
     * Reads the same bootstrap response as getCurrentUser but does not write the user to the
     * cache.
     */
    override fun getEmailVerificationDueStatus(): Single<UserEntity> =
        backend
            .getBootstrap()
            .map { e -> e.user }

    override fun resendEmailVerificationCode(): Completable =
        backend
            .resendEmailVerificationCode()
}
