/*
 * Passes a Boolean through unchanged, for use wherever a (Boolean) -> Boolean mapping is expected.
 */
package com.prilelin.client.features.choosedeals

private object BooleanIdentity : (Boolean) -> Boolean {

    override fun invoke(visible: Boolean) = visible
}
