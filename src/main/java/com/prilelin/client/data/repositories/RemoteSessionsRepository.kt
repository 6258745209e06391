/*
 * Implements the sessions repository by passing sign-in, sign-up, session, password-reset and
 * logout calls to the web API. Google and Microsoft tokens come from callback managers, wrapped in
 * a Single. Two settings live in SharedPreferences. The navigation menu is read from preferences
 * once, at construction, into a ReplaySubject. As a result, getMainNavigationMenu subscribers see
 * the stored list and every later change that changeMainNavigationMenu pushes. The Single and
 * Completable bodies run only on subscription, so nothing is read or written before then.
 */
package com.prilelin.client.data.repositories

import android.content.SharedPreferences

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.common.social.GoogleAuthCallbackManager
import com.prilelin.client.common.social.MicrosoftAuthCallbackManager
import com.prilelin.client.common.social.SocialAuthCallback
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.SignInRequest
import com.prilelin.client.data.entities.requests.SignInWithGoogleRequest
import com.prilelin.client.data.entities.requests.SignupRequest
import com.prilelin.client.domain.datetime.getTimeZoneId
import com.prilelin.client.domain.datetime.getTimeZoneName
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.SessionEntity
import com.prilelin.client.domain.errors.SocialSignInCanceled
import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.ReplaySubject

import kotlinx.formatNimbleToken

class RemoteSessionsRepository(
  private val backend: NimbleWebApi,
  private val sharedPrefs: SharedPreferences,
  private val googleAuthCallbackManager: GoogleAuthCallbackManager,
  private val microsoftAuthCallbackManager: MicrosoftAuthCallbackManager
) : SessionsRepository {

  private companion object {
    const val SHARED_PREFS_KEY_ONBOARDING_SHOWN = "key:onboarding_shown"
    const val SHARED_PREFS_KEY_NAV_MENU = "key:main_navigation_menu"
  }

  /**
   * This ReplaySubject is unbounded, so every subscriber, however late, receives all lists emitted
   * since construction, in order, starting with the one from initMainNavigationItems.
   */
  private val mainNavigationItems = ReplaySubject.create<List<NimbleNavigationItem>>()
  /**
   * This must run at construction so the subject already holds a list when the first subscriber
   * arrives; without it, getMainNavigationMenu would emit nothing until the first change.
   */
  init {
    initMainNavigationItems()
  }

  override fun signIn(email: String, password: String) =
      backend.signIn(SignInRequest(email, password))

  /**
   * Chains the Google token into the backend call, passing it in the request body and again
   * through formatNimbleToken as a second argument. A cancel surfaces as SocialSignInCanceled and
   * skips the backend call.
   */
  override fun signInWithGoogle(registryOwner: ActivityResultRegistryOwner): Single<SessionEntity> =
      getGoogleAuthToken(registryOwner)
          .flatMap { token ->
            backend.signInWithGoogle(SignInWithGoogleRequest(token), token.formatNimbleToken())
          }
          .map { it.session }

  /**
   * Unlike the Google path, this emits the Microsoft token itself and makes no backend call.
   */
  override fun signInWithMicrosoft(registryOwner: ActivityResultRegistryOwner) = getMicrosoftAuthToken(registryOwner)

  override fun signUp(
    firstName: String,
    lastName: String,
    email: String,
    company: String?,
    password: String,
    receiveNews: Boolean
  ): Single<String> {
    // The backend answers with a URL, and only the text after "session=" is kept, so a URL ending
    // in ?session=abc123 yields abc123. If the marker is missing, substringAfter returns the whole
    // URL.
    return backend.signUp(
        SignupRequest(
            firstName,
            lastName,
            email,
            password,
            getTimeZoneId(),
            getTimeZoneName(),
            company,
            receiveNews
        )
    ).map { it.url.substringAfter("session=") }
  }

  override fun getSession(token: String) = backend.getSession(token)

  override fun resetPassword(email: String) = backend.resetPassword(email)

  override fun logout(token: String) =
      backend.logout(token)

  override fun sendFirstUserLogin() = backend.sendFirstUserLogin()

  override fun getOnboardingConfiguration(): Single<Boolean> =
      Single.create {
        // The disposed check skips emitting to a subscriber that has already gone; a key never
        // written reads as false.
        if (!it.isDisposed) {
          val isShown = sharedPrefs.getBoolean(SHARED_PREFS_KEY_ONBOARDING_SHOWN, false)
          it.onSuccess(isShown)
        }
      }

  override fun changeOnboardingConfiguration(shown: Boolean): Completable =
      Completable.create {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read after completion already sees the new value.
        sharedPrefs.edit().putBoolean(SHARED_PREFS_KEY_ONBOARDING_SHOWN, shown).apply()
        if (!it.isDisposed) {
          it.onComplete()
        }
      }

  override fun changeMainNavigationMenu(items: List<NimbleNavigationItem>): Completable =
      Completable.create {
        // Subscribers are told before the list is persisted. The stored form is the item names
        // joined by commas, so items named A and B become "A,B".
        mainNavigationItems.onNext(items)
        val value = items.joinToString(",") { item -> item.name }
        sharedPrefs.edit().putString(SHARED_PREFS_KEY_NAV_MENU, value).apply()

        if (!it.isDisposed) {
          it.onComplete()
        }
      }

  override fun getMainNavigationMenu(): Observable<List<NimbleNavigationItem>> = mainNavigationItems

  private fun initMainNavigationItems() {
    val value = sharedPrefs.getString(SHARED_PREFS_KEY_NAV_MENU, null)

    val items: List<NimbleNavigationItem> =
      if (value == null) {
        NimbleNavigationItem.DEFAULT_NAVIGATION_ITEMS
      } else {
        // Names that fromString cannot map are dropped, so the restored list may be shorter than
        // the saved one; only a missing key falls back to the defaults.
        value.split(",").mapNotNull { name ->
          NimbleNavigationItem.fromString(name)
        }
      }

    mainNavigationItems.onNext(items)
  }

  /**
   * Bridges the callback API into a Single. Success emits the token and ignores the social network
   * id and email, a cancel becomes SocialSignInCanceled, and errors pass through unchanged. The
   * disposed checks drop results that arrive after the subscriber has left.
   */
  private fun getGoogleAuthToken(registryOwner: ActivityResultRegistryOwner) =
    Single.create<String> { emitter ->
      googleAuthCallbackManager.signIn(
        resultRegistryOwner = registryOwner,
        callback = object : SocialAuthCallback {
          override fun onSuccess(token: String, socialNetworkId: String, email: String) {
            if (!emitter.isDisposed) {
              emitter.onSuccess(token)
            }
          }

          override fun onCancel() {
            if (!emitter.isDisposed) {
              emitter.onError(SocialSignInCanceled())
            }
          }

          override fun onError(error: Throwable) {
            if (!emitter.isDisposed) {
              emitter.onError(error)
            }
          }
        }
      )
    }

  /**
   * Same bridge as getGoogleAuthToken, driven by the Microsoft callback manager.
   */
  private fun getMicrosoftAuthToken(registryOwner: ActivityResultRegistryOwner) =
    Single.create<String> { emitter ->
      microsoftAuthCallbackManager.signIn(
        resultRegistryOwner = registryOwner,
        callback = object : SocialAuthCallback {
          override fun onSuccess(token: String, socialNetworkId: String, email: String) {
            if (!emitter.isDisposed) {
              emitter.onSuccess(token)
            }
          }

          override fun onCancel() {
            if (!emitter.isDisposed) {
              emitter.onError(SocialSignInCanceled())
            }
          }

          override fun onError(error: Throwable) {
            if (!emitter.isDisposed) {
              emitter.onError(error)
            }
          }
        }
      )
    }
}
