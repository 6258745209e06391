/*
 * Open base for the validation errors here; it can be instantiated itself and has no fields.
 */
package com.prilelin.client.domain.errors

open class ValidationError : Throwable()
