/*
 * Shows the given menu item on true and hides it on false, once per incoming value.
 */
package com.prilelin.client.features.contacts

import android.view.MenuItem

internal class ContactsAddContactVisibility(private val item: MenuItem): (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        item.isVisible = it
    }
}
