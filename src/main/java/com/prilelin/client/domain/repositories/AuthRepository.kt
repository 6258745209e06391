/*
 * Holds account and session data: creating and removing the account, storing the access token,
 * clearing data, and synchronous getters for user and company details. Auth events are published
 * through sentAuthEvent and observed as an Observable.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.entities.SessionEntity

import io.reactivex.Observable

interface AuthRepository {
    fun initLogIdentifier()
    fun sentAuthEvent(event: AuthEvent)
    fun getAuthEvents(): Observable<AuthEvent>
    fun createAccount(session: SessionEntity)
    fun removeAccount()
    fun setAccessToken(userEmail: String, token: String)
    @Throws(InterruptedException::class)
    fun clearData()
    fun getAccessToken(): String
    fun getUserId(): String
    fun getUserEmail(): String
    fun getUserName(): String
    fun getCompanyId(): String
    fun getCompanyName(): String
}
