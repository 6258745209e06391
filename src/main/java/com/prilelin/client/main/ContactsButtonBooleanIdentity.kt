/*
 * Returns the contacts selection flag unchanged, as a pass-through mapping step.
 */
package com.prilelin.client.main

object ContactsButtonBooleanIdentity: (Boolean) -> Boolean {
    override fun invoke(isSelected: Boolean): Boolean = isSelected
}
