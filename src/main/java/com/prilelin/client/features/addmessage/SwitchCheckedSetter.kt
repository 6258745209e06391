/*
 * Wraps a SwitchCompat as a function that sets its checked state from a Boolean.
 */
package com.prilelin.client.features.addmessage

import androidx.appcompat.widget.SwitchCompat

class SwitchCheckedSetter(private val instance: SwitchCompat) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = instance.setChecked(checked)
}
