/*
 * Navigation events this screen sends to the coordinator; only sign-in exists.
 */
package com.prilelin.client.common.Resetpassword

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ResetPasswordNavigationEvent : NavigationEvent {
    object SignInClicked : ResetPasswordNavigationEvent()
}
