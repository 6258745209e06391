/*
 * Throwable whose message property returns the required constructor string, so it is never null.
 */
package com.prilelin.client.domain.errors

class SocialSignInError(override val message: String) : Throwable()
