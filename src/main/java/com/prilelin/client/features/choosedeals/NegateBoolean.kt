/*
 * Returns the inverse of its Boolean argument: true gives false, and false gives true.
 */
package com.prilelin.client.features.choosedeals

private object NegateBoolean : (Boolean) -> Boolean {

    override fun invoke(visible: Boolean) = !visible
}
