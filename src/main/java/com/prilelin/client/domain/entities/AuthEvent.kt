/*
 * Signals a sign-in or sign-out. Being sealed, it lets when checks be exhaustive.
 */
package com.prilelin.client.domain.entities

sealed class AuthEvent {
    object SignedIn : AuthEvent()
    object SignedOut : AuthEvent()
}
