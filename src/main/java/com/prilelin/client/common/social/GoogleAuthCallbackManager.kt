/*
 * Performs Google sign-in through the Activity Result API and maps the outcome onto a
 * SocialAuthCallback. signIn stores the callback, registers a launcher under a fixed key, signs
 * the client out and launches the client's sign-in intent. handleResult then resolves the account
 * from the returned intent asynchronously and reports success, cancel or error to the stored
 * callback.
 */
package com.prilelin.client.common.social

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultRegistryOwner
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient

class GoogleAuthCallbackManager(
    private val googleSignInClient: GoogleSignInClient
) : SocialAuthCallbackManager {

    /**
     * Only the callback from the latest signIn is kept, and results are reported to it.
     */
    private var authCallback: com.prilelin.client.common.social.SocialAuthCallback? = null

    override fun signIn(
        resultRegistryOwner: ActivityResultRegistryOwner,
        callback: com.prilelin.client.common.social.SocialAuthCallback
    ) {
        authCallback = callback
        val key = KEY_GOOGLE_AUTH
        val launcher = resultRegistryOwner.activityResultRegistry.register(
            key, SocialAuthResultContract(),
        ) {
            handleResult(resultCode = it.first, data = it.second)
        }
        // Ends any earlier session of the client before launching its sign-in intent.
        googleSignInClient.signOut()
        launcher.launch(googleSignInClient.signInIntent)
    }

    override fun signOut() {
        googleSignInClient.signOut()
    }

    private fun handleResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A successful task with a null ID token reaches no callback method.
                    val idToken = task.result.idToken
                    if (idToken != null) {
                        authCallback?.onSuccess(
                            token = idToken,
                            socialNetworkId = task.result.id.orEmpty(),
                            email = task.result.email.orEmpty()
                        )
                    }
                } else if (task.isCanceled) {
                    authCallback?.onCancel()
                } else if (task.exception != null) {
                    task.exception?.let { authCallback?.onError(it) } ?: authCallback?.onCancel()
                }
            }
        } else {
            // Any non-OK result code, such as the user backing out, becomes onCancel.
            authCallback?.onCancel()
        }
    }

    private companion object {
        const val KEY_GOOGLE_AUTH = "key:google_auth"
    }
}
