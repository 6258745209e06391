/*
 * Navigation events of the reset password screen; SignInClicked is the only one.
 */
package com.prilelin.client.features.resetpassword

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ResetPasswordNavigationEvent : NavigationEvent {
    object SignInClicked : ResetPasswordNavigationEvent()
}
