/*
 * Returns the main view model's loading flag exactly as it stands.
 */
package com.prilelin.client.main

internal object IsLoading : (MainView.ViewModel) -> Boolean {

  override fun invoke(input: MainView.ViewModel) = input.isLoading
}
