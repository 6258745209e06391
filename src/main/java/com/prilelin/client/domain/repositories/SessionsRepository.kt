/*
 * Declares sign-in, sign-out, sign-up, password reset and session lookup, plus the onboarding flag
 * and the main navigation menu preferences.
 */
package com.prilelin.client.domain.repositories

import androidx.activity.result.ActivityResultRegistryOwner
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.SessionEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface SessionsRepository {

    fun signIn(email: String, password: String): Single<SessionEntity>

    fun logout(token: String): Completable

    fun getSession(token: String): Single<SessionEntity>

    fun resetPassword(email: String): Completable

    /**
     * The Google and Microsoft flows need an ActivityResultRegistryOwner, such as an activity or
     * fragment, to register for a result. Google emits a SessionEntity, while Microsoft and signUp
     * emit only a String.
     */
    fun signInWithGoogle(activityResultRegistryOwner: ActivityResultRegistryOwner): Single<SessionEntity>

    fun signInWithMicrosoft(activityResultRegistryOwner: ActivityResultRegistryOwner): Single<String>

    fun signUp(firstName: String, lastName: String, email: String, company: String?, password: String, newsEnabled: Boolean): Single<String>

    fun getOnboardingConfiguration(): Single<Boolean>

    /**
     * The menu is an Observable, so it may emit more than once, unlike the Single reads here.
     */
    fun getMainNavigationMenu(): Observable<List<NimbleNavigationItem>>

    fun changeOnboardingConfiguration(shown: Boolean): Completable

    fun changeMainNavigationMenu(navigationItems: List<NimbleNavigationItem>): Completable

    fun sendFirstUserLogin(): Completable
}
