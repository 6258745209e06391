/*
 * Carries no message or cause; callers recognise it by type alone.
 */
package com.prilelin.client.domain.errors

class CallPhonePermissionRequiredError : Throwable()
