/*
 * Throwable whose optional message, null by default, is also passed to the superclass.
 */
package com.prilelin.client.domain.errors

class CreateContactFromResponseError(override val message: String? = null) : Throwable(message)
