/*
 * Sealed pair of stateless sign-in and sign-out events, so when-matching can be exhaustive.
 */
package com.prilelin.client.common.events

sealed class AuthEvent {
    object SignedIn : AuthEvent()
    object SignedOut : AuthEvent()
}
