/*
 * Throwable subclass with no fields, and no message or cause set.
 */
package com.prilelin.client.domain.errors

class PrivateContactError : Throwable()
