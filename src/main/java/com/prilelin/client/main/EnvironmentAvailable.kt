/*
 * Reads from the main view model whether environment selection is available.
 */
package com.prilelin.client.main

internal object EnvironmentAvailable : (MainView.ViewModel) -> Boolean {

  override fun invoke(model: MainView.ViewModel) = model.selectEnvironmentAvailable
}
