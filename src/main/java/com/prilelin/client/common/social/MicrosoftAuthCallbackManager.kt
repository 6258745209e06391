/*
 * Performs Microsoft sign-in by launching MicrosoftLoginActivity on baseUrl plus the login
 * endpoint, and turns that activity's result into SocialAuthCallback calls. signIn stores the
 * callback, then registers and launches the launcher in one chain. handleResult reads the token or
 * error extra from an OK result, and signOut does nothing.
 */
package com.prilelin.client.common.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultRegistryOwner
import com.prilelin.client.domain.errors.SocialSignInError

class MicrosoftAuthCallbackManager(
    private val context: Context,
    private val baseUrl: String
) : SocialAuthCallbackManager {

    private var authCallback: com.prilelin.client.common.social.SocialAuthCallback? = null

    override fun signIn(
        resultRegistryOwner: ActivityResultRegistryOwner,
        callback: com.prilelin.client.common.social.SocialAuthCallback
    ) {
        authCallback = callback
        val key = KEY_MICROSOFT_LOGIN
        resultRegistryOwner.activityResultRegistry.register(
            key,
            SocialAuthResultContract()
        ) {
            handleResult(resultCode = it.first, data = it.second)
        }.launch(
            MicrosoftLoginActivity.getLoginIntent(
                context = context,
                loginUrl = baseUrl + LOGIN_ENDPOINT
            )
        )
    }

    private fun handleResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // An OK result without extras, or with both extras empty, calls no callback method.
            data?.extras?.let { extras ->
                val token = extras.getString(MicrosoftLoginActivity.EXTRAS_TOKEN)
                    ?.takeIf { it.isNotEmpty() }

                if (token != null) {
                    // The activity returns only the token, so it also serves as socialNetworkId
                    // and email stays empty.
                    authCallback?.onSuccess(token = token, socialNetworkId = token, email = "")
                }

                val errorMessage = extras.getString(MicrosoftLoginActivity.EXTRAS_ERROR)
                    ?.takeIf { it.isNotEmpty() }

                // Token and error are checked separately, and the activity sets one of them per
                // result.
                if (errorMessage != null) {
                    authCallback?.onError(SocialSignInError(errorMessage))
                }
            }
        } else {
            authCallback?.onCancel()
        }
    }

    override fun signOut() {
    }

    private companion object {
        /**
         * Appended to baseUrl without a separator, so baseUrl must end with a slash.
         */
        const val LOGIN_ENDPOINT = "api/microsoft/login"
        const val KEY_MICROSOFT_LOGIN = "key:microsoft_login"
    }

}
