/*
 * The system binds here to reach the injected NimbleAuthenticator, and each bind returns that
 * authenticator's binder.
 */
package com.prilelin.client.authentication

import android.content.Intent
import android.os.IBinder
import org.koin.android.ext.android.inject
import org.koin.android.scope.ScopeService

class AuthenticatorService : ScopeService() {
    private val authenticator: NimbleAuthenticator by inject()

    override fun onBind(intent: Intent): IBinder = authenticator.iBinder
}
