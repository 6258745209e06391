/*
 * Outcome listener for social sign-in: success with token data, error, or cancel.
 */
package com.prilelin.client.common.social

interface SocialAuthCallback {
    fun onSuccess(token: String, socialNetworkId: String, email: String)
    fun onError(error: Throwable)
    fun onCancel()
}
