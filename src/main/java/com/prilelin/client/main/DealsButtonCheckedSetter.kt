/*
 * Writes a boolean onto the checked state of the one menu item it was built with.
 */
package com.prilelin.client.main

import android.view.MenuItem

class DealsButtonCheckedSetter(private val receiver: MenuItem): (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        receiver.isChecked = isChecked
    }
}
