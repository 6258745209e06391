/*
 * Empty Throwable subtype whose class is the only signal it gives.
 */
package com.prilelin.client.domain.errors

class ContactPermissionRequiredError : Throwable()
