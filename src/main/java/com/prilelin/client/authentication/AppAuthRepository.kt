/*
 * Keeps the signed-in session in the system AccountManager under one account, set by the injected
 * type and name, and reads it back for the rest of the app. createAccount or setAccessToken store
 * the token and user data, and the getters read them from getAccount. Each getter returns "" when
 * there is no account or no value. clearData wipes app-local state, removeAccount removes the
 * account, and a PublishSubject relays auth events to subscribers.
 */
package com.prilelin.client.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.entities.SessionEntity
import com.prilelin.client.domain.repositories.AuthRepository
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AppAuthRepository(
    private val accountManager: AccountManager,
    private val tokenType: String,
    private val accountType: String,
    private val accountName: String,
    private val database: NimbleDatabase,
    private val workManager: WorkManager,
    private val notificationManager: NotificationManagerCompat,
    private val sharedPreferences: SharedPreferences
) : AuthRepository {

    /**
     * When several accounts of the type exist, the last one in the array is used; null when none,
     * which the getters turn into "".
     */
    private fun getAccount() = accountManager.getAccountsByType(accountType).lastOrNull()

    override fun getUserId(): String = getAccount()?.let { account ->
        accountManager.getUserData(account, KEY_USER_ID)
    } ?: ""

    override fun getUserEmail(): String = getAccount()?.let { account ->
        accountManager.getUserData(account, KEY_USER_EMAIL)
    } ?: ""

    override fun getUserName(): String = getAccount()?.let { account ->
        accountManager.getUserData(account, KEY_USER_NAME)
    } ?: ""

    override fun getCompanyId(): String = getAccount()?.let { account ->
        accountManager.getUserData(account, KEY_COMPANY_ID)
    } ?: ""

    override fun getCompanyName(): String = getAccount()?.let { account ->
        accountManager.getUserData(account, KEY_COMPANY_NAME)
    } ?: ""

    override fun getAccessToken(): String {
        try {
            // getResult blocks until the authenticator answers, and with notifyAuthFailure false
            // an answer without KEY_AUTHTOKEN yields "". A null account makes getAuthToken throw
            // IllegalArgumentException, caught below.
            return (accountManager.getAuthToken(getAccount(), tokenType, null, false, null, null)
                .getResult() as Bundle).getString(AccountManager.KEY_AUTHTOKEN) ?: ""
        } catch (e: IllegalArgumentException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return ""
    }

    override fun setAccessToken(userEmail: String, token: String) {
        val account = Account(accountName, accountType)
        // Adding an account that already exists changes nothing, so the token and email below
        // overwrite the stored ones, while the id, name and company keys keep their values.
        accountManager.addAccountExplicitly(account, null, null)
        accountManager.setAuthToken(account, tokenType, token)
        accountManager.setUserData(account, KEY_USER_EMAIL, userEmail)
    }

    /**
     * Only app-local state is cleared; the account and its token stay until removeAccount is
     * called.
     */
    override fun clearData() {
        database.clearAllTables()
        workManager.cancelAllWork()
        notificationManager.cancelAll()
        sharedPreferences.edit().clear().apply()
    }

    override fun removeAccount() {
        val accounts: Array<Account> = accountManager.getAccountsByType(accountType)
        for (account in accounts) {
            // Only the account with the configured name is removed. Removal runs asynchronously
            // with no callback, so the account may still be listed right after this returns.
            if (account.name == accountName) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        accountManager.removeAccount(account, null, null, null)
                    } else {
                        @Suppress("DEPRECATION")
                        accountManager.removeAccount(account, null, null)
                    }
                } catch (e: IllegalArgumentException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    override fun createAccount(session: SessionEntity) {
        val account = Account(accountName, accountType)
        accountManager.addAccountExplicitly(account, null, null)
        accountManager.setAuthToken(account, tokenType, session.token)
        accountManager.setUserData(account, KEY_USER_ID, session.user.userId)
        accountManager.setUserData(account, KEY_USER_EMAIL, session.user.email)
        accountManager.setUserData(account, KEY_USER_NAME, session.user.fullName)

        // Without a company id, neither company key is written here.
        if (session.user.companyId != null) {
            accountManager.setUserData(account, KEY_COMPANY_ID, session.user.companyId)
            accountManager.setUserData(account, KEY_COMPANY_NAME, session.user.companyName)
        }
    }

    /**
     * PublishSubject replays nothing: a subscriber of getAuthEvents sees only events sent after it
     * subscribed, and events sent with no subscriber are dropped.
     */
    private val authEvents = PublishSubject.create<AuthEvent>()
    override fun sentAuthEvent(event: AuthEvent) {
        authEvents.onNext(event)
    }

    override fun getAuthEvents(): Observable<AuthEvent> {
        return authEvents
    }

    /**
     * Empty values are skipped so Crashlytics never gets a blank user id or email, which means
     * nothing is set before an account exists.
     */
    override fun initLogIdentifier() {
        // Set the user identifier for Crashlytics
        getUserId().takeIf { it.isNotEmpty() }?.let { userId ->
            FirebaseCrashlytics.getInstance().setUserId(userId)
        }
        getUserEmail().takeIf { it.isNotEmpty() }?.let { userEmail ->
            FirebaseCrashlytics.getInstance().setCustomKey(USER_EMAIL, userEmail)
        }
    }

    companion object {
        const val KEY_USER_ID = "key:user_id"
        const val KEY_USER_EMAIL = "key:user_email"
        const val KEY_USER_NAME = "key:user_name"
        const val KEY_COMPANY_ID = "key:company_id"
        const val KEY_COMPANY_NAME = "key:company_name"
        const val KEY_REFRESH_TOKEN = "key:refresh_token"
        const val USER_EMAIL = "user_email"
    }
}
