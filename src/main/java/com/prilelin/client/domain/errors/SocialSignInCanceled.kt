/*
 * Empty Throwable subtype; unlike SocialSignInError, it carries no message.
 */
package com.prilelin.client.domain.errors

class SocialSignInCanceled : Throwable()
