/*
 * Returns the boolean it is given, unchanged, for the webforms button.
 */
package com.prilelin.client.main

internal object WebformsButtonIdentity : (Boolean) -> Boolean {

  override fun invoke(input: Boolean) = input
}
