/*
 * Returns its Boolean argument unchanged, for places that expect a Boolean-to-Boolean mapping.
 */
package com.prilelin.client.features.contacts

internal object ContactsEditIdentity: (Boolean) -> Boolean {
    override fun invoke(it: Boolean) = it
}
