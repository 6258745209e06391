/*
 * Contract for starting social sign-in through an Activity Result registry, and for signing out.
 */
package com.prilelin.client.common.social

import androidx.activity.result.ActivityResultRegistryOwner

interface SocialAuthCallbackManager {
    fun signIn(resultRegistryOwner: ActivityResultRegistryOwner, callback: com.prilelin.client.common.social.SocialAuthCallback)
    fun signOut()
}
