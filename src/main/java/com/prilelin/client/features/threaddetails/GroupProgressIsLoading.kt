/*
 * Maps a view model to its isLoading flag, unchanged.
 */
package com.prilelin.client.features.threaddetails

internal object GroupProgressIsLoading : (ThreadDetailsView.ViewModel) -> Boolean {
  override fun invoke(model: ThreadDetailsView.ViewModel): Boolean {
    return model.isLoading
  }
}
