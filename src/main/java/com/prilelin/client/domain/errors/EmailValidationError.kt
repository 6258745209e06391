/*
 * One of several ValidationError subtypes; it adds nothing beyond its class.
 */
package com.prilelin.client.domain.errors

class EmailValidationError : ValidationError()
