/*
 * Returns the logical negation of its Boolean argument, so true becomes false.
 */
package com.prilelin.client.features.contacts

internal object ContactsEditNegate: (Boolean) -> Boolean {
    override fun invoke(it: Boolean) = !it
}
