package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.entities.SessionEntity

import io.reactivex.Observable

interface AuthRepository {
    fun initLogIdentifier()
    fun sentAuthEvent(event: AuthEvent)
    val authEvents: Observable<AuthEvent>
    fun createAccount(session: SessionEntity)
    fun removeAccount()
    fun setAccessToken(userEmail: String, token: String)
    @Throws(InterruptedException::class)
    fun clearData()
    val accessToken: String
    val userId: String
    val userEmail: String
    val userName: String
    val companyId: String
    val companyName: String
}
