/*
 * Returns the boolean it is given, unchanged, for the tasks button.
 */
package com.prilelin.client.main

internal object TasksButtonIdentity : (Boolean) -> Boolean {

  override fun invoke(input: Boolean) = input
}
