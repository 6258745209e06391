/*
 * Bare Throwable with no message or fields; only its class carries meaning.
 */
package com.prilelin.client.domain.errors

class CalendarPermissionRequiredError : Throwable()
