/*
 * Separate ValidationError subtype that is not derived from PasswordValidationError, despite the
 * similar naming.
 */
package com.prilelin.client.domain.errors

class ShortPasswordValidationError : ValidationError()
